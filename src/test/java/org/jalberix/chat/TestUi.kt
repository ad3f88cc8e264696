package org.jalberix.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.platform.app.InstrumentationRegistry

/** Waits until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Opens [url] as a link from outside while [activity] runs. */
fun openLink(activity: MainActivity, url: String) = InstrumentationRegistry.getInstrumentation().run {
    runOnMainSync { callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/** From the scanner, joins with [joinUrl] as a new device; ends in registration. */
fun AndroidComposeTestRule<*, MainActivity>.join(joinUrl: String) {
    waitForText("Scan QR code")
    openLink(activity, joinUrl)
    waitForText("Register")
}

/** In registration, asks for [alias]. */
fun ComposeTestRule.register(alias: String) {
    onNode(hasSetTextAction()).performTextReplacement(alias)
    onNodeWithText("Register").performClick()
}

/** From the scanner, joins with [joinUrl] and registers [alias]; ends in the chat. */
fun AndroidComposeTestRule<*, MainActivity>.joinAndRegister(joinUrl: String, alias: String) {
    join(joinUrl)
    register(alias)
    waitForText("Message")
}
