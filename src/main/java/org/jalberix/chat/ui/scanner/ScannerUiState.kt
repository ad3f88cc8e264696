/*
 * Scanner screen states; only Scanning accepts new scans, and Error waits for resumeScanning.
 */
package org.jalberix.chat.ui.scanner

sealed interface ScannerUiState {
    data object Scanning : ScannerUiState
    data object Validating : ScannerUiState
    data class Error(val error: ScanError) : ScannerUiState
}
