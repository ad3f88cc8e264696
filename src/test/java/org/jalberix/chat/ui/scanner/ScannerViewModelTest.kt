/*
 * Tests ScannerViewModel alone with a fake validate call. The fake records each QR token, then
 * either throws the exception in failure or answers valid and unregistered. The parser is built
 * for one base URL, and every scanned link uses it. The tests check how each failure maps to a
 * ScanError, and that a scan made in the Error state is not sent. They also check that a token
 * placed in the pending flow is validated and the flow is cleared.
 */
package org.jalberix.chat.ui.scanner

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.FakeApi
import org.jalberix.chat.ViewModelRule
import org.jalberix.chat.apiError
import org.jalberix.chat.httpError
import org.jalberix.chat.network.ValidateRequest
import org.jalberix.chat.network.ValidateResponse
import org.jalberix.chat.qr.JoinUrlParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScannerViewModelTest {
    @get:Rule val rule = ViewModelRule()
    private val validated = mutableListOf<String>()
    private var failure: Exception? = null
    /**
     * Stands in for a join link delivered from outside the scanner; the view model is expected to
     * consume it and set it back to null.
     */
    private val pending = MutableStateFlow<String?>(null)
    private val api = object : FakeApi() {
        override suspend fun validate(request: ValidateRequest): ValidateResponse {
            validated += request.qrToken
            failure?.let { throw it }
            return ValidateResponse(valid = true, registered = false, sessionToken = "s")
        }
    }
    private lateinit var vm: ScannerViewModel

    @Before
    fun create() {
        vm = rule.onMain { ScannerViewModel(api, rule.settings, JoinUrlParser("https://chat.backend.example"), pending) }
    }

    /**
     * Scans, waits until the state leaves Validating, captures that state, then calls
     * resumeScanning so the next scan in a loop is accepted.
     */
    private fun scanned(token: String): ScannerUiState {
        rule.onMain { vm.onQrScanned("https://chat.backend.example/join?token=$token") }
        rule.eventually { vm.state.value != ScannerUiState.Validating }
        return vm.state.value.also { rule.onMain { vm.resumeScanning() } }
    }

    @Test
    fun backendErrorsMapToWhatTheScreenShows() {
        mapOf(
            apiError(400, "invalid_token") to ScanError.INVALID_QR,
            apiError(400, "invalid_uuid") to ScanError.INVALID_QR,
            apiError(400, "expired_token") to ScanError.EXPIRED_QR,
            apiError(400, "rate_limited") to ScanError.SERVER,
            httpError(500, "oops") to ScanError.SERVER,
            IOException("offline") to ScanError.NETWORK,
        ).forEach { (exception, expected) ->
            failure = exception
            assertEquals(ScannerUiState.Error(expected), scanned("t"))
        }
    }

    @Test
    fun scansAreIgnoredUntilKeepScanningAndAPendingLinkIsValidatedOnce() {
        failure = apiError(410, "expired_token")
        rule.onMain { vm.onQrScanned("https://chat.backend.example/join?token=a") }
        rule.eventually { vm.state.value is ScannerUiState.Error }
        // Token b is dropped because the screen still shows the error, so only a has been
        // validated.
        rule.onMain { vm.onQrScanned("https://chat.backend.example/join?token=b") }
        assertEquals(listOf("a"), validated)

        pending.value = "c"
        // Waits both for the second call and for pending to be reset, the reset being what stops
        // the link from being validated twice.
        rule.eventually { validated.size == 2 && pending.value == null }
        assertEquals(listOf("a", "c"), validated)
    }
}
