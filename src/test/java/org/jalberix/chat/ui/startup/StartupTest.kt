/*
 * Starts the app with the backend stub down and an update to 1.1.0, with release notes,
 * configured, so the network error comes first. After the stub starts and Retry is pressed, the
 * optional update screen shows the installed and latest versions and the English notes. Later then
 * moves on to the scanner.
 */
package org.jalberix.chat.ui.startup

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartupTest {
    /**
     * The stub is down at launch; the test starts it itself on the rule's port.
     */
    @get:Rule(order = 0) val backend = BackendRule(up = false) {
        latestVersion = "1.1.0"
        releaseNotes = mapOf("en" to "Faster sync", "ru" to "Быстрее")
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun backendDownShowsTheNetworkErrorThenRetryOffersTheOptionalUpdate() {
        compose.waitForText("No connection to the server. Check your network.")
        backend.stub.start(backend.port)
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Update available")
        compose.onNodeWithText("Installed: 1.0.0, latest: 1.1.0").assertExists()
        compose.onNodeWithText("Faster sync").assertExists()
        compose.onNodeWithText("Later").performClick()
        compose.waitForText("Scan QR code")
    }
}
