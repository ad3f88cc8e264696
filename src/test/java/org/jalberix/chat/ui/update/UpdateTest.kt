/*
 * Follows the update screens on a launched MainActivity, with the stub advertising a newer
 * version. On the optional path the APK is downloaded, and Install sends the user to the unknown
 * sources settings until install permission is granted. Install then hands a content URI for the
 * APK to the installer with read access, and Back returns to the update screen. On the required
 * path there is no Later; a damaged download, a dropped one and one without a length are retried
 * in turn, and Back finishes the activity.
 */
package org.jalberix.chat.ui.update

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }

    @Test
    fun optionalUpdateDownloadsAndHandsTheApkToTheInstaller() {
        backend.stub.latestVersion = "1.1.0"
        launch()
        compose.waitForText("Update available")
        compose.onNodeWithText("Install").performClick()
        compose.waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("The update is downloaded")

        // Install permission is not granted yet, so the screen offers the settings page instead of
        // installing.
        compose.onNodeWithText("Install").performClick()
        compose.onNodeWithText("Open settings").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:org.jalberix.chat", settings.dataString)

        // Granting install permission on the shadow package manager lets the next Install go to
        // the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install").performClick()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://org.jalberix.chat.fileprovider/updates/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The read grant lets the installer open the file provider URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Update available")
    }

    @Test
    fun requiredUpdateRetriesDamagedAndDroppedDownloadsWithNoWayBack() {
        // A minimum supported version code makes this update required, and apkDamaged makes the
        // first download fail its check.
        backend.stub.apply { latestVersion = "2.0.0"; minSupportedVersionCode = 2; apkDamaged = true }
        launch()
        compose.waitForText("Update required")
        compose.onNodeWithText("Later").assertDoesNotExist()
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("The downloaded file is damaged")

        backend.stub.apply { apkDamaged = false; apkDropped = true }
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Download failed")

        // A download that reports no length still has to complete.
        backend.stub.apply { apkDropped = false; apkWithoutLength = true }
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("The update is downloaded")

        activity.onBackPressedDispatcher.onBackPressed()
        // With a required update, Back closes the activity instead of leaving the update screen
        // behind.
        assertTrue(activity.isFinishing)
    }
}
