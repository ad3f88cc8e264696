package org.jalberix.chat.ui.update

import java.io.File

/**
 * État de la mise à jour.
 * - Idle : aucun téléchargement lancé.
 * - Downloading : téléchargement en cours (pourcentage).
 * - Downloaded : APK téléchargé.
 * - Failed : échec du téléchargement. [corrupted] = APK rejeté comme corrompu ;
 *   sinon erreur de téléchargement classique.
 */
sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    /**
     * Equal percents compare equal, so StateFlow skips repeated progress values.
     */
    data class  Downloading(val percent: Int) : UpdateUiState
    data class  Downloaded(val file: File) : UpdateUiState
    data class  Failed(val corrupted: Boolean) : UpdateUiState
}
