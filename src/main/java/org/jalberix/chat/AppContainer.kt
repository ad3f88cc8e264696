/*
 * Builds the app's shared objects once from a backend base URL, a preferences store and a cache
 * directory. One OkHttpClient backs both the REST api and the APK downloader, and the socket
 * client is derived from it with its own timeouts. Each newChatSocket call returns a fresh socket
 * client, while pendingJoinToken and lastVersionInfo are mutable state shared by everyone holding
 * this container.
 */
package org.jalberix.chat

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.jalberix.chat.network.AppVersionResponse
import org.jalberix.chat.network.ChatApi
import org.jalberix.chat.qr.JoinUrlParser
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.update.ApkDownloader
import org.jalberix.chat.websocket.ChatWebSocketClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

class AppContainer(
    val baseUrl: String,
    dataStore: DataStore<Preferences>,
    cacheDir: File,
) {
    val settings: SettingsStore = SettingsStore(dataStore)

    /**
     * ignoreUnknownKeys lets responses carry fields the models don't declare without failing
     * decoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true }

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Long-lived socket connection: no read timeout and no client pings.
    val wsHttpClient: OkHttpClient = httpClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(0, TimeUnit.MILLISECONDS)
        .build()

    val api: ChatApi = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(httpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(ChatApi::class.java)

    val joinUrlParser = JoinUrlParser(baseUrl)
    val apkDownloader = ApkDownloader(httpClient, cacheDir)

    /**
     * Null means no join link is waiting to be handled.
     */
    val pendingJoinToken = MutableStateFlow<String?>(null)
    var lastVersionInfo: AppVersionResponse? = null

    fun newChatSocket() = ChatWebSocketClient(
        httpClient = wsHttpClient,
        wsUrl = ChatWebSocketClient.wsUrlFor(baseUrl),
    )
}
