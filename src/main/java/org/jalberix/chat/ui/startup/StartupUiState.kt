/*
 * States of the startup screen: checking, ready, required or optional update carrying server
 * version info, or failure flagged network-related or not.
 */
package org.jalberix.chat.ui.startup

import org.jalberix.chat.network.AppVersionResponse

internal sealed interface StartupUiState {
    data object Checking : StartupUiState
    data object Ready : StartupUiState
    data class UpdateRequired(val info: AppVersionResponse) : StartupUiState
    data class UpdateOptional(val info: AppVersionResponse) : StartupUiState
    data class Failed(val isNetworkError: Boolean) : StartupUiState
}
