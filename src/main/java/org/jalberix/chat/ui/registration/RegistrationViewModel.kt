/*
 * Holds the registration screen state in a StateFlow and sends one-shot navigation events through
 * a buffered channel. Alias edits cap the length and clear any error. submit checks canSubmit,
 * marks the state as submitting, then in a coroutine reads the stored session token and calls
 * register. On success it saves the returned token and user, then navigates to chat. HTTP error
 * codes either map to a RegistrationError or, for session codes, clear the session and signal
 * expiry.
 */
package org.jalberix.chat.ui.registration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jalberix.chat.models.AliasValidator
import org.jalberix.chat.network.ChatApi
import org.jalberix.chat.network.RegisterRequest
import org.jalberix.chat.network.parseApiError
import org.jalberix.chat.storage.SettingsStore
import retrofit2.HttpException

/**
 * Drives the registration screen: registers with the session token and device uuid
 * from [SettingsStore], persists the updated session token and the user's alias + id on
 * success, and exposes mapped errors / navigation events to the UI.
 */
class RegistrationViewModel(
    private val api: ChatApi,
    private val settings: SettingsStore,
    private val appVersion: String
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads the read-only view exposed below.
     */
    private val _state = MutableStateFlow(RegistrationUiState())
    val state: StateFlow<RegistrationUiState> = _state.asStateFlow()

    /**
     * receiveAsFlow hands each event to one collector once, so a navigation event is not replayed
     * when the UI collects again.
     */
    private val navChannel = Channel<RegistrationNav>(Channel.BUFFERED)
    val navEvents: Flow<RegistrationNav> = navChannel.receiveAsFlow()

    /**
     * take keeps the first MAX_LENGTH characters, so longer pastes are cut short rather than
     * rejected, and shorter input passes unchanged.
     */
    fun onAliasChange(value: String) {
        // Hard cap at 10 chars
        val capped = value.take(AliasValidator.MAX_LENGTH)
        _state.value = _state.value.copy(alias = capped, error = null)
    }

    fun submit() {
        // The request uses this snapshot's alias, so edits made while the call runs do not change
        // what is sent.
        val s = _state.value
        if (!s.canSubmit) return
        // Setting submitting before launching makes a second tap fail canSubmit and return early,
        // so it cannot start a second request.
        _state.value = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            // first() reads the current stored value once. A null token means there is no session,
            // so no server call is made.
            val sessionToken = settings.sessionToken.first()
            if (sessionToken == null) {
                _state.value = _state.value.copy(submitting = false)
                navChannel.send(RegistrationNav.SessionExpired)
                return@launch
            }
            val deviceUuid = settings.getOrCreateDeviceUuid()
            try {
                val resp = api.register(
                    RegisterRequest(
                        sessionToken = sessionToken,
                        deviceUuid = deviceUuid,
                        alias = s.alias,
                        appVersion = appVersion
                    )
                )
                // Persist updated session token + user, then navigate.
                settings.setSessionToken(resp.sessionToken)
                // The new session token is stored before the user and before ToChat is sent, so
                // the chat screen finds both saved.
                settings.setUser(resp.user.alias, resp.user.id)
                _state.value = _state.value.copy(submitting = false)
                navChannel.send(RegistrationNav.ToChat)
            } catch (e: HttpException) {
                val err = parseApiError(e)
                // Session codes leave error null and leave the screen through SessionExpired. Any
                // code not listed below falls back to SERVER.
                when (err.code) {
                    "invalid_session", "expired_session" -> {
                        settings.clearSession()
                        _state.value = _state.value.copy(submitting = false)
                        navChannel.send(RegistrationNav.SessionExpired)
                    }
                    else -> _state.value = _state.value.copy(
                        submitting = false,
                        error = when (err.code) {
                            "alias_taken" -> RegistrationError.ALIAS_TAKEN
                            "invalid_alias" -> RegistrationError.INVALID_ALIAS
                            "device_already_registered" -> RegistrationError.DEVICE_ALREADY_REGISTERED
                            else -> RegistrationError.SERVER
                        }
                    )
                }
            } catch (e: IOException) {
                // Connection failures become NETWORK. This handler follows HttpException and
                // precedes the general Exception handler, so each failure lands in the most
                // specific handler.
                _state.value = _state.value.copy(submitting = false, error = RegistrationError.NETWORK)
            } catch (e: Exception) {
                // Any other failure during the call or while saving the results is shown as
                // SERVER.
                _state.value = _state.value.copy(submitting = false, error = RegistrationError.SERVER)
            }
        }
    }
}
