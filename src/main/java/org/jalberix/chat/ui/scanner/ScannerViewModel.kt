package org.jalberix.chat.ui.scanner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.jalberix.chat.network.ChatApi
import org.jalberix.chat.network.ValidateRequest
import org.jalberix.chat.network.parseApiError
import org.jalberix.chat.qr.JoinUrlParser
import org.jalberix.chat.storage.SettingsStore
import retrofit2.HttpException

/**
 * Drives QR scanning: decodes a scanned join URL (or takes a pending join token), validates the
 * token with the backend and emits a one-time [ScannerNav] destination based on whether the user
 * is registered.
 */
class ScannerViewModel(
    private val api: ChatApi,
    private val settings: SettingsStore,
    private val joinUrlParser: JoinUrlParser,
    private val pendingJoinToken: MutableStateFlow<String?>,
) : ViewModel() {

    private val _state = MutableStateFlow<ScannerUiState>(ScannerUiState.Scanning)
    val state: StateFlow<ScannerUiState> = _state.asStateFlow()

    /**
     * Buffered so a destination sent while nothing collects waits; receiveAsFlow hands each event
     * to one collector only.
     */
    private val navChannel = Channel<ScannerNav>(Channel.BUFFERED)
    val navEvents: Flow<ScannerNav> = navChannel.receiveAsFlow()

    init {
        // Consume a join token handed over from outside the scanner.
        viewModelScope.launch {
            pendingJoinToken.collect { token ->
                if (token != null) {
                    // Cleared before validating so the same token is not validated again; the
                    // resulting null emission is skipped.
                    pendingJoinToken.value = null
                    validateToken(token)
                }
            }
        }
    }

    /** Handles a raw scanned QR string. */
    fun onQrScanned(raw: String) {
        // Ignore further scans while we are already validating or showing an error.
        if (_state.value != ScannerUiState.Scanning) return
        // Null means the scanned text yielded no join token.
        val token = joinUrlParser.parseToken(raw)
        if (token == null) {
            _state.value = ScannerUiState.Error(ScanError.INVALID_QR)
            return
        }
        validateToken(token)
    }

    fun validateToken(token: String) {
        // Only an in-flight validation blocks; a token arriving in Error state starts a new
        // attempt.
        if (_state.value == ScannerUiState.Validating) return
        _state.value = ScannerUiState.Validating
        viewModelScope.launch {
            val uuid = settings.getOrCreateDeviceUuid()
            try {
                val response = api.validate(ValidateRequest(token, uuid))
                settings.setSessionToken(response.sessionToken)
                settings.setUser(response.alias, response.userId)
                // Reset before sending so returning to this screen accepts new scans.
                _state.value = ScannerUiState.Scanning
                navChannel.send(
                    if (response.registered) ScannerNav.ToChat else ScannerNav.ToRegistration
                )
            } catch (e: HttpException) {
                // A bad token or device UUID counts as an invalid QR; unknown codes fall back to
                // SERVER.
                _state.value = ScannerUiState.Error(
                    when (parseApiError(e).code) {
                        "invalid_token", "invalid_uuid" -> ScanError.INVALID_QR
                        "expired_token" -> ScanError.EXPIRED_QR
                        else -> ScanError.SERVER
                    }
                )
            } catch (e: IOException) {
                // Transport failure with no HTTP response.
                _state.value = ScannerUiState.Error(ScanError.NETWORK)
            } catch (e: Exception) {
                _state.value = ScannerUiState.Error(ScanError.SERVER)
            }
        }
    }

    /** Clears an error and returns to scanning. */
    fun resumeScanning() {
        if (_state.value is ScannerUiState.Error) {
            _state.value = ScannerUiState.Scanning
        }
    }
}
