package org.jalberix.chat.websocket

import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client for the chat gateway. Exposes the [ConnectionState] and [ServerEvent]
 * flows; callers send by passing a [ClientEvent] to [send].
 *
 * Reconnect: exponential backoff starting at 1s, doubling, capped at 30s, plus jitter;
 * each newly opened socket re-authenticates with the stored session token.
 * A 4401 close (invalid/expired session) does NOT retry and sets [ConnectionState.AUTH_FAILED].
 */
open class ChatWebSocketClient(
    private val httpClient: OkHttpClient,
    private val wsUrl: String,
) {

    protected val stateFlow = MutableStateFlow(ConnectionState.DISCONNECTED)

    /** Connection-lifecycle state. */
    open val state: StateFlow<ConnectionState>
        get() = stateFlow.asStateFlow()

    protected val eventFlow = MutableSharedFlow<ServerEvent>(extraBufferCapacity = 256)

    /** Events received from the server. */
    open val events: SharedFlow<ServerEvent>
        get() = eventFlow.asSharedFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()

    private var webSocket: WebSocket? = null
    private var sessionToken: String? = null
    private var stopped = true
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null

    /** Opens the socket and authenticates with [token]. Resets the reconnect backoff. */
    open fun connect(token: String) {
        synchronized(lock) {
            sessionToken = token
            stopped = false
            reconnectAttempts = 0
        }
        stateFlow.value = ConnectionState.CONNECTING
        openSocket()
    }

    /** Closes the socket and stops reconnecting (does a normal close; retains the token). */
    open fun disconnect() {
        synchronized(lock) {
            stopped = true
            reconnectJob?.cancel()
            pingJob?.cancel()
            webSocket?.close(NORMAL_CLOSE, null)
            webSocket = null
        }
        stateFlow.value = ConnectionState.DISCONNECTED
    }

    /** Disconnects and cancels the client's internal coroutine scope. */
    open fun shutdown() {
        disconnect()
        scope.cancel()
    }

    /** Sends a client event over the open socket; returns `false` if not connected. */
    open fun send(event: ClientEvent): Boolean {
        // The state must be CONNECTED, meaning ready, not just opened.
        if (stateFlow.value != ConnectionState.CONNECTED) return false
        val ws = synchronized(lock) { webSocket } ?: return false
        return ws.send(encodeClientEvent(event))
    }

    private fun openSocket() {
        val request = Request.Builder().url(wsUrl).build()
        synchronized(lock) {
            webSocket?.cancel()
            webSocket = httpClient.newWebSocket(request, listener)
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Without a stored token no authentication is sent, so the server never reports ready.
            val token = synchronized(lock) { sessionToken } ?: return
            webSocket.send(encodeClientEvent(AuthenticateEvent(token)))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = parseServerEvent(text) ?: return
            when (event) {
                is ConnectionReady -> {
                    // The backoff resets only here, not in onOpen. A socket that opens but never
                    // becomes ready keeps growing the delay.
                    synchronized(lock) { reconnectAttempts = 0 }
                    stateFlow.value = ConnectionState.CONNECTED
                    startPing()
                }
                is ConnectionError ->
                    if (event.code == "invalid_session" ||
                        event.code == "expired_session" ||
                        event.code == "not_registered"
                    ) {
                        // Setting stopped means the close that follows skips reconnecting. It also
                        // makes handleDisconnect keep AUTH_FAILED.
                        synchronized(lock) { stopped = true }
                        stateFlow.value = ConnectionState.AUTH_FAILED
                    }
                else -> {}
            }
            // With every subscriber slow and 256 events buffered, tryEmit returns false and the
            // event is lost. With no subscriber, events are dropped, since there is no replay.
            eventFlow.tryEmit(event)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            handleDisconnect(webSocket, code)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handleDisconnect(webSocket, null)
        }
    }

    private fun handleDisconnect(socket: WebSocket, closeCode: Int?) {
        // Only the current socket's end counts. One already replaced by connect, or let go by
        // disconnect, must not schedule a reconnect that would cancel the new socket.
        if (synchronized(lock) { webSocket } !== socket) return
        pingJob?.cancel()
        // A 4401 close stops retries even when no ConnectionError arrived first.
        if (closeCode == AUTH_CLOSE_CODE) {
            synchronized(lock) { stopped = true }
            stateFlow.value = ConnectionState.AUTH_FAILED
            return
        }
        val isStopped = synchronized(lock) { stopped }
        if (isStopped) {
            if (stateFlow.value != ConnectionState.AUTH_FAILED) {
                stateFlow.value = ConnectionState.DISCONNECTED
            }
            return
        }
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        stateFlow.value = ConnectionState.RECONNECTING
        // The post-increment hands back the previous count, so the first retry uses shift 0.
        // Delays run 1000, 2000, 4000, 8000 and 16000 ms; from the sixth retry the shift stays at
        // 5, giving 32000 ms, which is capped to 30000. Each delay then gets 0–499 ms of jitter.
        val attempt = synchronized(lock) { reconnectAttempts++ }
        val backoff =
            (BASE_BACKOFF_MS shl attempt.coerceAtMost(5))
                .coerceAtMost(MAX_BACKOFF_MS) + Random.nextLong(0, JITTER_MS)
        synchronized(lock) {
            // Only one reconnect may be pending; a newer failure replaces the earlier timer.
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                delay(backoff)
                // Checked again after the delay, because disconnect may have run while this job
                // was waiting.
                val shouldStop = synchronized(lock) { stopped }
                if (!shouldStop) openSocket()
            }
        }
    }

    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                // The first ping goes out one full interval after the connection is ready.
                delay(PING_INTERVAL_MS)
                if (stateFlow.value == ConnectionState.CONNECTED) {
                    synchronized(lock) { webSocket }?.send(
                        encodeClientEvent(PingEvent()),
                    )
                }
            }
        }
    }

    companion object {
        const val NORMAL_CLOSE = 1000
        const val AUTH_CLOSE_CODE = 4401
        const val BASE_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val JITTER_MS = 500L
        const val PING_INTERVAL_MS = 30_000L

        /** Builds a client without a read timeout, as the socket stays open indefinitely. */
        fun buildDefaultHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()

        /** Maps an http(s) base URL to the ws(s) chat endpoint URL. */
        fun wsUrlFor(baseUrl: String): String {
            var url = baseUrl.trimEnd('/')
            if (url.startsWith("https://")) {
                url = "wss://" + url.removePrefix("https://")
            } else if (url.startsWith("http://")) {
                url = "ws://" + url.removePrefix("http://")
            }
            return "$url/ws/chat"
        }
    }
}
