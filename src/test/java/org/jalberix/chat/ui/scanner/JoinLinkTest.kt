/*
 * Checks that a join link reaches the app as a VIEW intent, either as the launch intent or as a
 * new intent to a running MainActivity. A valid link from the backend stub leads a new device to
 * registration. A link on another host is dropped, with no checking text or error shown. An
 * expired token shows the expiry message.
 */
package org.jalberix.chat.ui.scanner

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.openLink
import org.jalberix.chat.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class JoinLinkTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun aJoinLinkAtLaunchLeadsANewDeviceToRegistration() {
        // setClass targets MainActivity directly, so the launch does not depend on resolving an
        // intent filter.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(backend.stub.joinUrl()))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent)
        compose.waitForText("Register")
    }

    @Test
    fun aJoinLinkAsANewIntentIsValidatedAndOtherLinksAreIgnored() {
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForText("Scan QR code")
        openLink(activity, "https://example.org/join?token=abc")
        compose.waitForIdle()
        compose.onNodeWithText("Checking the QR code…").assertDoesNotExist()
        compose.onNodeWithText("This is not a valid room QR code").assertDoesNotExist()
        // The camera is not allowed here; a link's result shows all the same.
        compose.onNodeWithText("Grant access").assertExists()
        // A negative time to live mints a token that is already expired.
        openLink(activity, backend.stub.joinUrl(backend.stub.mintJoinToken(ttlMillis = -1)))
        compose.waitForText("This QR code has expired")
        openLink(activity, backend.stub.joinUrl())
        compose.waitForText("Register")
    }
}
