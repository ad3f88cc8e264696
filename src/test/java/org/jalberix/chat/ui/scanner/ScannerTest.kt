/*
 * Exercises the QR scanner screen with Robolectric's shadow camera, feeding generated QR frames to
 * the BarcodeView's preview. launch grants the camera permission unless told otherwise, then waits
 * for the text that state shows. scan pushes frames until an expected text appears. The tests
 * cover registration for a new device and the chat for a device the stub already knows. They also
 * cover the invalid, expired and offline results, and the path from a denied permission through
 * the app settings screen.
 */
package org.jalberix.chat.ui.scanner

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.jalberix.chat.App
import org.jalberix.chat.BackendRule
import org.jalberix.chat.MainActivity
import org.jalberix.chat.waitForText
import org.junit.Assert.assertEquals
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(AndroidJUnit4::class)
class ScannerTest {
    /**
     * The block given to the backend rule adds camera 0, with default info, to Robolectric's list
     * of cameras.
     */
    @get:Rule(order = 0) val backend = BackendRule { ShadowCamera.addCameraInfo(0, Camera.CameraInfo()) }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(cameraAllowed: Boolean = true) {
        if (cameraAllowed) allowCamera()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForText(if (cameraAllowed) "Point the camera at the room's QR code" else "Grant access")
    }

    @Test
    fun aFreshJoinUrlLeadsANewDeviceToRegistration() {
        launch()
        scan(backend.stub.joinUrl(), until = "Register")
    }

    @Test
    fun aRegisteredDeviceGoesToTheChat() {
        val settings = ApplicationProvider.getApplicationContext<App>().container.settings
        // Registers carol under this app's own device UUID, so validating the scan finds the
        // device already known.
        backend.stub.registerUser("carol", device = runBlocking { settings.getOrCreateDeviceUuid() })
        launch()
        scan(backend.stub.joinUrl(), until = "Message")
    }

    @Test
    fun otherTextIsInvalidAndKeepScanningScansAgain() {
        launch()
        scan("https://example.org/join?token=x", until = "This is not a valid room QR code")
        compose.onNodeWithText("Keep scanning").performClick()
        scan(backend.stub.joinUrl(backend.stub.mintJoinToken(ttlMillis = -1)), until = "This QR code has expired")
        compose.onNodeWithText("Keep scanning").performClick()
        // With the stub stopped, validation cannot connect and the network error is expected.
        backend.stub.stop()
        scan(backend.stub.joinUrl(), until = "No connection to the server. Check your network.")
    }

    @Test
    fun aDeniedCameraOffersTheAppSettingsAndScansOnceAllowedThere() {
        launch(cameraAllowed = false)
        compose.onNodeWithText("Grant access").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // Feeds the denial back by hand, since the shadow activity records the request but never
        // answers it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        compose.onNodeWithText("Open settings").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:org.jalberix.chat", settings.dataString)
        // Dropping to CREATED and coming back to RESUMED plays the trip to settings and back, so
        // the permission granted in between is seen on resume.
        scenario.moveToState(Lifecycle.State.CREATED)
        allowCamera()
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Point the camera at the room's QR code")
    }

    private fun allowCamera() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(CAMERA)

    /**
     * Shows [text] as a QR code to the camera until [until] appears: once the camera is set up,
     * the surface reports the preview's own size, then each frame goes to the preview callback.
     * Should [until] not show within three seconds (no frame was read, or a camera error made the
     * preview close itself), the preview is paused and resumed, as when the user leaves the screen
     * and comes back.
     */
    private fun scan(text: String, until: String) {
        // Both views are found by type in the view tree, and the !! fails the test at once if
        // either is missing.
        val barcode = find<BarcodeView>(activity.window.decorView)!!
        val surface = find<SurfaceView>(barcode)!!
        val holder = shadowOf(surface).fakeSurfaceHolder
        // The fake holder does not fire its callbacks itself, so the test tells the camera code
        // that its surface exists.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        var restartAt = System.currentTimeMillis() + 3_000
        compose.waitUntil(20_000) {
            // Advances the main looper's clock too, so that the preview's layout passes run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // camera stays null until the camera instance is open and a framing rect is known; the
            // Camera object is reached by reflection through the private cameraManager and camera
            // fields.
            val camera = barcode.cameraInstance?.takeIf { it.isOpen && barcode.previewFramingRect != null }
                ?.field("cameraManager")?.field("camera") as Camera?
            when {
                // The restart check comes first, so a stalled scan is restarted every three
                // seconds even while no camera is reachable.
                System.currentTimeMillis() > restartAt -> {
                    barcode.pause()
                    barcode.resume()
                    restartAt = System.currentTimeMillis() + 3_000
                }
                camera == null -> Unit
                // An open camera that is not previewing yet gets a surfaceChanged with the view's
                // size, so its preview can start.
                !shadowOf(camera).isPreviewing ->
                    holder.callbacks.forEach { it.surfaceChanged(holder, 0, surface.width, surface.height) }
                else -> camera.parameters.previewSize.let { shadowOf(camera).invokePreviewCallback(frame(text, it.width, it.height)) }
            }
            // The wait ends as soon as any node shows until; waitUntil fails the test after 20
            // seconds.
            compose.onAllNodesWithText(until).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Reads a private field declared on the receiver's own class; an inherited field is not found,
     * and getDeclaredField throws.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) }

    private inline fun <reified T : View> find(root: View): T? = views(root).filterIsInstance<T>().firstOrNull()

    /**
     * Walks depth first, with each parent before its children, so find returns the first match in
     * that order.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    /** An NV21 frame whose luminance plane holds a QR code of [text]. */
    private fun frame(text: String, width: Int, height: Int): ByteArray {
        // The code spans three quarters of the shorter side and is centered: for a 640x480
        // preview, side is 360 and the code starts at x 140, y 60.
        val side = minOf(width, height) * 3 / 4
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // NV21 is a full luminance plane followed by interleaved chroma at a quarter of the size,
        // so width*height*3/2 bytes in all; 0x80 is neutral chroma, and the loop writes only the
        // luminance plane.
        val nv21 = ByteArray(width * height * 3 / 2) { 0x80.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val qx = x - (width - side) / 2
            val qy = y - (height - side) / 2
            val dark = qx in 0 until side && qy in 0 until side && matrix[qx, qy]
            // Dark modules get luminance 0, and everything else gets 255, including the border
            // around the code.
            nv21[y * width + x] = if (dark) 0 else 0xFF.toByte()
        }
        return nv21
    }
}
