/*
 * Drives the update dialog: download() fetches the APK, and a single state flow reports the
 * outcome. The state moves from Idle to Downloading with percentages, then to Downloaded with the
 * file, or to Failed. Only a CorruptedFileException sets corrupted to true.
 */
package org.jalberix.chat.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jalberix.chat.network.AppVersionResponse
import org.jalberix.chat.update.ApkDownloader

/**
 * Pilote la modale de mise à jour : télécharge l'APK puis expose son état.
 */
class UpdateViewModel(
        val info: AppVersionResponse?,
        private val downloader: ApkDownloader,
        val installedVersionName: String
) : ViewModel() {

    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    fun download() {
        // With no version info or no download URL, the call does nothing and the state stays as it
        // was.
        val url = info?.downloadUrl ?: return
        if (_state.value is UpdateUiState.Downloading) return
        // The state is set before the coroutine launches, so a second call made before it starts
        // still hits the guard above.
        _state.value = UpdateUiState.Downloading(0)
        viewModelScope.launch {
            try {
                val file = downloader.download(url) { p ->
                    _state.value = UpdateUiState.Downloading(p)
                }
                _state.value = UpdateUiState.Downloaded(file)
            } catch (e: ApkDownloader.CorruptedFileException) {
                // APK rejeté comme corrompu.
                _state.value = UpdateUiState.Failed(corrupted = true)
            } catch (e: IOException) {
                _state.value = UpdateUiState.Failed(corrupted = false)
            } catch (e: Exception) {
                _state.value = UpdateUiState.Failed(corrupted = false)
            }
        }
    }
}
