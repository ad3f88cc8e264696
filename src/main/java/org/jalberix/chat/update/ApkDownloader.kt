package org.jalberix.chat.update

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads the update APK into [cacheDir] and checks that it is an APK. */
class ApkDownloader(
    private val httpClient: OkHttpClient,
    private val cacheDir: File,
) {
    /** The downloaded file is not a readable APK. */
    class CorruptedFileException(message: String) : IOException(message)

    /**
     * Reports the percent done to [onProgress], or a negative value while the size is unknown.
     * Throws IOException when the download fails and [CorruptedFileException] when the file is
     * not an APK.
     */
    suspend fun download(url: String, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(cacheDir, APK_NAME)
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Download failed: no body")
            val total = body.contentLength()
            var done = 0L
            var reported = Int.MIN_VALUE
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val percent = if (total > 0) (done * 100 / total).toInt() else -1
                        if (percent != reported) onProgress(percent)
                        reported = percent
                    }
                }
            }
        }
        verify(file)
        file
    }

    private fun verify(file: File) {
        val hasManifest = try {
            ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null }
        } catch (_: IOException) {
            false
        }
        if (!hasManifest) {
            file.delete()
            throw CorruptedFileException("Not an APK: ${file.name}")
        }
    }

    private companion object {
        const val APK_NAME = "update.apk"
    }
}
