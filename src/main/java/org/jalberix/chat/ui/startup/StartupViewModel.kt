/*
 * Runs the startup version check and publishes its outcome as a StateFlow. Construction starts a
 * check at once, and check() can be called again to retry. Each run resets to Checking, ensures a
 * device UUID, fetches version info, hands it to the callback, then maps the VersionCheck decision
 * to a state. postponeUpdate() only turns an optional update into Ready.
 */
package org.jalberix.chat.ui.startup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jalberix.chat.network.AppVersionResponse
import org.jalberix.chat.network.ChatApi
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.update.UpdateDecision
import org.jalberix.chat.update.VersionCheck

internal class StartupViewModel(
    private val api: ChatApi,
    private val settings: SettingsStore,
    private val installedVersionCode: Int,
    val installedVersionName: String,
    private val onVersionInfo: (AppVersionResponse) -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow<StartupUiState>(StartupUiState.Checking)
    val state: StateFlow<StartupUiState> = _state.asStateFlow()

    init {
        check()
    }

    fun check() {
        _state.value = StartupUiState.Checking
        viewModelScope.launch {
            // Make sure the device UUID exists before the first API call.
            settings.getOrCreateDeviceUuid()
            _state.value = try {
                val v = api.appVersion()
                // The callback runs before evaluation, so an exception it throws ends the check as
                // Failed with isNetworkError false.
                onVersionInfo(v)
                when (VersionCheck.evaluate(installedVersionCode, installedVersionName, v)) {
                    UpdateDecision.REQUIRED -> StartupUiState.UpdateRequired(v)
                    UpdateDecision.OPTIONAL -> StartupUiState.UpdateOptional(v)
                    UpdateDecision.NONE -> StartupUiState.Ready
                }
            } catch (e: IOException) {
                StartupUiState.Failed(isNetworkError = true)
            } catch (_: Exception) {
                StartupUiState.Failed(isNetworkError = false)
            }
        }
    }

    fun postponeUpdate() {
        val current = _state.value
        // A required update or any other state is left unchanged, so only optional updates can be
        // skipped.
        if (current is StartupUiState.UpdateOptional) {
            _state.value = StartupUiState.Ready
        }
    }
}
