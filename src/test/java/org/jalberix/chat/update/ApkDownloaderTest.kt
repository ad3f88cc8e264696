/*
 * Tests ApkDownloader against the in-memory StubBackend. Each test sets how the stub serves the
 * APK, downloads it into a temporary cache folder, then checks the returned file and the progress
 * values the callback collected.
 */
package org.jalberix.chat.update

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.StubBackend

class ApkDownloaderTest {
    @get:Rule val cache = TemporaryFolder()
    /**
     * A fresh backend starts on a free loopback port for each test instance, and stop() shuts it
     * down after every test.
     */
    private val backend = StubBackend().start()
    private val progress = mutableListOf<Int>()

    @After
    fun stop() = backend.stop()

    private fun download(path: String = "/downloads/app.apk") = runBlocking {
        ApkDownloader(OkHttpClient(), cache.root).download(backend.baseUrl + path) { progress += it }
    }

    @Test
    fun aKnownLengthReportsRisingPercentsUpToAHundred() {
        val file = download()
        assertEquals(File(cache.root, "update.apk"), file)
        assertTrue(progress.size > 2)
        // The list equals its sorted copy only if the reported percents never go down.
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
    }

    @Test
    fun anUnknownLengthReportsNegativeProgress() {
        backend.apkWithoutLength = true
        download()
        // The stub sends a chunked body with no length, so every progress report must be -1.
        assertEquals(listOf(-1), progress.distinct())
    }

    @Test
    fun aFileThatIsNoApkIsRejectedAndRemoved() {
        backend.apkDamaged = true
        // With apkDamaged the stub serves only the first half of the archive's bytes.
        assertThrows(ApkDownloader.CorruptedFileException::class.java) { download() }
        assertFalse(File(cache.root, "update.apk").exists())
    }

    @Test
    fun aDroppedDownloadOrAnHttpErrorIsADownloadFailure() {
        backend.apkDropped = true
        val dropped = assertThrows(IOException::class.java) { download() }
        // A cut-off transfer must fail as a plain IOException, not as the corruption subtype.
        assertFalse(dropped is ApkDownloader.CorruptedFileException)
        // The stub answers any unknown path with a 404.
        assertThrows(IOException::class.java) { download("/downloads/missing.apk") }
    }
}
