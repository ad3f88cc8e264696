package org.jalberix.chat.ui.chat

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.joinAndRegister
import org.jalberix.chat.waitForText
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun twoUsersChatLive() {
        val bob = Peer(backend.stub.baseUrl, backend.stub.registerUser("bob"))
        bob.say("Hello from history")
        compose.waitUntil(5_000) { bob.got("message.ack") }
        compose.joinAndRegister(backend.stub.joinUrl(), "alice")
        compose.waitForText("Hello from history")
        compose.onNodeWithText("Today").assertExists()
        compose.waitForText("Online")
        compose.waitUntil(5_000) { bob.got("presence.user_joined", "alice") }

        send("hi bob https://example.org")
        compose.waitUntil { compose.onAllNodesWithContentDescription("Delivered").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { bob.got("typing.started", "alice") && bob.got("message.created", "hi bob https://example.org") }

        bob.send("""{"type":"typing.start"}""")
        compose.waitForText("bob is typing…")
        bob.say("yo alice")
        compose.waitForText("yo alice")
        compose.onNodeWithText("bob is typing…").assertDoesNotExist()
        // The read position goes out once the debounce delay has passed on the main looper's clock.
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (backend.stub.readPosition("alice") ?: 0) >= 3
        }

        compose.onNode(hasSetTextAction()).performTextReplacement("x".repeat(950))
        compose.waitForText("950/1000")

        backend.stub.maxTextLength = 3
        send("toolong")
        compose.waitForText("Not sent. Tap to retry.")
        backend.stub.maxTextLength = 1000
        compose.onNodeWithText("toolong").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Not sent. Tap to retry.").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("2").performClick()
        compose.waitForText("Online: 2")
        // bob's two messages and his row in the participants sheet
        compose.onAllNodesWithText("bob").assertCountEquals(3)
        bob.leave()
        compose.waitForText("Online: 1")
        compose.onAllNodesWithText("bob").assertCountEquals(2)
    }

    @Test
    fun reconnectRefreshesHistoryAndARefusedSessionReturnsToTheScanner() {
        compose.joinAndRegister(backend.stub.joinUrl(), "alice")
        compose.waitForText("Online")
        backend.stub.stop()
        compose.waitForText("Reconnecting…")
        backend.stub.start(backend.port)
        Peer(backend.stub.baseUrl, backend.stub.registerUser("bob")).say("while you were away")
        compose.waitForText("while you were away")
        compose.waitForText("Online")

        backend.stub.expireSessions()
        backend.stub.stop()
        backend.stub.start(backend.port)
        compose.waitForText("Scan QR code", timeoutMillis = 15_000)
    }
}
