/*
 * Drives the language menu through the real activity. Picking Russian must switch the visible text
 * at once, be written to the app's settings and still hold after the activity is recreated.
 * Picking English afterwards switches the text back. Robolectric does not apply the app's locale
 * by itself, so each pick goes through systemApplies. That method checks the locale AppCompat was
 * asked for, then recreates the activity with matching resource qualifiers.
 */
package org.jalberix.chat.ui.common

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jalberix.chat.App
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class LanguageMenuTest {
    /**
     * Order 0 makes the backend rule the outer one, so it wraps the activity that the compose rule
     * launches at order 1.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resets the app to an empty locale list after every test, so a Russian choice left by a
     * failed run does not carry into the next test.
     */
    @After
    fun backToTheSystemLanguage() = compose.runOnUiThread {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun russianAppliesAtOnceIsStoredAndSurvivesARecreate() {
        compose.waitForText("Scan QR code")
        compose.onNodeWithContentDescription("Language").performClick()
        // Before any choice, the entry at index 0 is the selected one; once Russian is stored,
        // index 2 is.
        compose.onAllNodes(isSelectable())[0].assertIsSelected()
        compose.onNodeWithText("English").assertExists()
        compose.onNodeWithText("Русский").performClick()
        systemApplies("ru")
        compose.waitForText("Сканирование QR-кода")
        // Reads the stored language straight from the settings flow, so the test checks
        // persistence and not only the screen.
        val settings = (compose.activity.application as App).container.settings
        assertEquals("ru", runBlocking { settings.language.first() })

        // A second recreate, with no locale change in between, shows that the choice survives the
        // activity being rebuilt.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Сканирование QR-кода")
        compose.onNodeWithContentDescription("Язык").performClick()
        compose.onAllNodes(isSelectable())[2].assertIsSelected()
        compose.onNodeWithText("English").performClick()
        systemApplies("en")
        compose.waitForText("Scan QR code")
    }

    /**
     * Android 13+ keeps the app's language and applies it with a configuration change, which
     * Robolectric leaves out: this plays that part for the language the app has set.
     */
    private fun systemApplies(tag: String) {
        assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Setting the qualifiers before recreating makes resources resolve for tag, as a real
        // configuration change would.
        RuntimeEnvironment.setQualifiers(tag)
        compose.activityRule.scenario.recreate()
    }
}
