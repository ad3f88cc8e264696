/*
 * Runs registration end to end on MainActivity, and each test first opens the backend stub's join
 * link as a new device. One test goes from a malformed alias to a taken alias, then to a free one.
 * The malformed alias shows the hint and a disabled button. The free alias opens the chat and is
 * saved in settings. The other test stops the stub to show the network error, then restarts it
 * with sessions expired, so the next attempt returns to the scanner.
 */
package org.jalberix.chat.ui.registration

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jalberix.chat.App
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.join
import org.jalberix.chat.register
import org.jalberix.chat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RegistrationTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun scanAsANewDevice() = compose.join(backend.stub.joinUrl())

    @Test
    fun aFreeValidAliasRegistersAndOpensTheChat() {
        // "ali ce" holds a space, so the format hint shows and Register stays disabled.
        compose.onNode(hasSetTextAction()).performTextReplacement("ali ce")
        compose.onNodeWithText("Use 3 to 10 Latin letters or digits").assertExists()
        compose.onNodeWithText("Register").assertIsNotEnabled()

        // Registering bob on the stub first makes "Bob" collide, so the alias check on the backend
        // does not depend on letter case.
        backend.stub.registerUser("bob")
        compose.register("Bob")
        compose.waitForText("This alias is already taken")

        compose.register("alice")
        compose.waitForText("Message")
        val settings = (compose.activity.application as App).container.settings
        assertEquals("alice", runBlocking { settings.alias.first() })
    }

    @Test
    fun backendDownThenARefusedSessionReturnsToTheScanner() {
        backend.stub.stop()
        compose.register("alice")
        compose.waitForText("No connection to the server. Check your network.")

        // The stub comes back on the rule's own port, and expiring its sessions makes the
        // still-stored token be refused.
        backend.stub.start(backend.port)
        backend.stub.expireSessions()
        compose.register("alice")
        compose.waitForText("Scan QR code")
    }
}
