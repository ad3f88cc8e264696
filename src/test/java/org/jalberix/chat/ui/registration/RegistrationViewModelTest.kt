/*
 * Tests RegistrationViewModel alone against a fake API. Its register call records each request and
 * always throws the exception held in failure, so every submission ends on an error path. The
 * tests check alias filtering and the submit rule, and how each failure maps to a
 * RegistrationError. They also check that a refused or missing session clears the stored token and
 * emits SessionExpired. The view model is built and driven through rule.onMain, and its state is
 * read back after that call.
 */
package org.jalberix.chat.ui.registration

import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.FakeApi
import org.jalberix.chat.ViewModelRule
import org.jalberix.chat.apiError
import org.jalberix.chat.network.RegisterRequest
import org.jalberix.chat.network.RegisterResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RegistrationViewModelTest {
    @get:Rule val rule = ViewModelRule()
    private val requests = mutableListOf<RegisterRequest>()
    private var failure: Exception? = null
    private val api = object : FakeApi() {
        override suspend fun register(request: RegisterRequest): RegisterResponse {
            requests += request
            // failure must be set before any submit; if it is still null, the !! throws a
            // NullPointerException instead.
            throw failure!!
        }
    }
    private lateinit var vm: RegistrationViewModel

    @Before
    fun create() {
        vm = rule.onMain { RegistrationViewModel(api, rule.settings, "1.0.0") }
    }

    private fun submit(alias: String) = rule.onMain {
        vm.onAliasChange(alias)
        vm.submit()
    }

    @Test
    fun aliasesAreCappedAtTenAndOnlyAsciiLettersAndDigitsCanBeSubmitted() {
        // Twelve letters are cut to the first ten, and ten letters can still be submitted.
        rule.onMain { vm.onAliasChange("abcdefghijkl") }
        assertEquals("abcdefghij", vm.state.value.alias)
        assertTrue(vm.state.value.canSubmit)
        // "ab" is too short; each of the others holds an accented letter, an underscore or a
        // space.
        listOf("ab", "abé", "a_c", "ab c").forEach {
            rule.onMain { vm.onAliasChange(it) }
            assertFalse(it, vm.state.value.canSubmit)
        }
        // The flag still reflects the last value, "ab c"; "Ab1" shows that upper case counts as a
        // letter and clears it.
        assertTrue(vm.state.value.showInvalidChars)
        rule.onMain { vm.onAliasChange("Ab1") }
        assertFalse(vm.state.value.showInvalidChars)
    }

    @Test
    fun backendErrorsMapToTheFieldsMessages() {
        // A stored token lets submit reach the API; the last check shows it is sent as the
        // request's session token.
        rule.onMain { rule.settings.setSessionToken("session") }
        mapOf(
            apiError(409, "alias_taken") to RegistrationError.ALIAS_TAKEN,
            apiError(409, "invalid_alias") to RegistrationError.INVALID_ALIAS,
            apiError(409, "device_already_registered") to RegistrationError.DEVICE_ALREADY_REGISTERED,
            apiError(409, "quota") to RegistrationError.SERVER,
            IOException("offline") to RegistrationError.NETWORK,
        ).forEach { (exception, expected) ->
            failure = exception
            submit("alice")
            // The error is set asynchronously, so each round waits for it before comparing.
            rule.eventually { vm.state.value.error != null }
            assertEquals(expected, vm.state.value.error)
        }
        assertEquals("session", requests.last().sessionToken)
    }

    @Test
    fun aRefusedOrMissingSessionIsClearedAndLeadsBackToTheScanner() {
        rule.onMain { rule.settings.setSessionToken("session") }
        failure = apiError(401, "expired_session")
        submit("alice")
        // navEvents is read under a five-second timeout, so a missing event fails the test instead
        // of hanging it.
        assertEquals(RegistrationNav.SessionExpired, rule.onMain { withTimeout(5_000) { vm.navEvents.first() } })
        assertNull(rule.onMain { rule.settings.sessionToken.first() })

        // The token is now cleared, so this submit emits SessionExpired without calling the API,
        // as the request count of 1 shows.
        submit("alice")
        assertEquals(RegistrationNav.SessionExpired, rule.onMain { withTimeout(5_000) { vm.navEvents.first() } })
        assertEquals(1, requests.size)
    }
}
