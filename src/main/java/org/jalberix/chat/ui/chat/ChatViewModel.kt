package org.jalberix.chat.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.jalberix.chat.models.ChatMessage
import org.jalberix.chat.models.MessageStatus
import org.jalberix.chat.models.Participant
import org.jalberix.chat.network.ChatApi
import org.jalberix.chat.network.MessageDto
import org.jalberix.chat.network.bearerHeader
import org.jalberix.chat.storage.SettingsStore
import org.jalberix.chat.websocket.ChatWebSocketClient
import org.jalberix.chat.websocket.ConnectionError
import org.jalberix.chat.websocket.ConnectionReady
import org.jalberix.chat.websocket.ConnectionState
import org.jalberix.chat.websocket.MessageAck
import org.jalberix.chat.websocket.MessageCreated
import org.jalberix.chat.websocket.MessageReadEvent
import org.jalberix.chat.websocket.MessageReadUpdated
import org.jalberix.chat.websocket.MessageRejected
import org.jalberix.chat.websocket.MessageSendEvent
import org.jalberix.chat.websocket.Pong
import org.jalberix.chat.websocket.PresenceSnapshot
import org.jalberix.chat.websocket.PresenceUserJoined
import org.jalberix.chat.websocket.PresenceUserLeft
import org.jalberix.chat.websocket.ServerEvent
import org.jalberix.chat.websocket.TypingStartEvent
import org.jalberix.chat.websocket.TypingStarted
import org.jalberix.chat.websocket.TypingStopEvent
import org.jalberix.chat.websocket.TypingStopped
import retrofit2.HttpException

/**
 * Drives the chat room screen.
 *
 * Merges the history fetched over REST with live [ServerEvent]s received on the
 * WebSocket, manages the optimistic own-message lifecycle (sending → delivered /
 * failed → retrying), reacts to presence and typing events, and applies
 * read-position throttling. The history loads and the socket connects once
 * the ViewModel is instantiated, and the socket shuts down when it is cleared.
 *
 * @param api         chat REST API client.
 * @param socket      chat WebSocket client.
 * @param settings    local settings store (session, user identity).
 * @param typingThrottleMs minimum spacing for outbound `typing.start` events.
 * @param typingIdleMs silence after which an outbound `typing.stop` is emitted.
 * @param readDebounceMs debounce window for outbound `message.read` events.
 */
class ChatViewModel(
    private val api: ChatApi,
    private val socket: ChatWebSocketClient,
    private val settings: SettingsStore,
    private val typingThrottleMs: Long = TYPING_THROTTLE_MS,
    private val typingIdleMs: Long = TYPING_IDLE_MS,
    private val readDebounceMs: Long = READ_DEBOUNCE_MS,
) : ViewModel() {

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    /** Connection lifecycle, forwarded straight from the WebSocket client. */
    val connectionState: StateFlow<ConnectionState> = socket.state

    private val _participants = MutableStateFlow<List<Participant>>(emptyList())
    val participants: StateFlow<List<Participant>> = _participants.asStateFlow()

    private val _onlineCount = MutableStateFlow(0)
    val onlineCount: StateFlow<Int> = _onlineCount.asStateFlow()

    /** Aliases of users currently typing, in arrival order (oldest first). */
    private val _typingUsers = MutableStateFlow<List<String>>(emptyList())
    val typingUsers: StateFlow<List<String>> = _typingUsers.asStateFlow()

    /** True while the last history fetch has failed. */
    private val _historyError = MutableStateFlow(false)
    val historyError: StateFlow<Boolean> = _historyError.asStateFlow()

    /** The signed-in user's alias. */
    val myAlias = MutableStateFlow<String?>(null)

    /**
     * The buffer lets `send` return without waiting for a collector. Each event goes to a single
     * collector.
     */
    private val navChannel = Channel<ChatNav>(Channel.BUFFERED)
    val navEvents: Flow<ChatNav> = navChannel.receiveAsFlow()

    // --- internal state -----------------------------------------------------

    private var sessionToken: String? = null
    private var myUserId: Long? = null

    /** IDs we've already merged, for de-duplicating history vs. live events. */
    private val serverMessageIds = HashSet<Long>()

    /** Order-preserving map of currently-typing users (userId → alias). */
    private val typingByUserId = LinkedHashMap<Long, String>()

    private var previousConnectionState: ConnectionState = ConnectionState.DISCONNECTED

    private var lastTypingStartAt = 0L
    private var typingActive = false
    private var typingIdleJob: Job? = null

    private var pendingReadId = 0L
    private var lastSentReadId = 0L
    private var readJob: Job? = null

    init {
        viewModelScope.launch {
            // Stored values are read once. Without a token, navigation fires and neither history
            // nor the socket is started.
            val token = settings.sessionToken.first()
            if (token == null) {
                navChannel.send(ChatNav.SessionExpired)
                return@launch
            }
            sessionToken = token
            // The user ID is loaded before history so toChatMessage can mark own messages.
            myUserId = settings.userId.first()
            myAlias.value = settings.alias.first()
            loadHistory()
            socket.connect(token)
        }

        viewModelScope.launch {
            socket.events.collect { handleEvent(it) }
        }

        viewModelScope.launch {
            socket.state.collect { handleConnectionState(it) }
        }
    }

    // --- history ------------------------------------------------------------

    /**
     * Fetches the history page over REST and merges it with any optimistic
     * messages already on screen that the server hasn't confirmed yet.
     */
    private suspend fun loadHistory() {
        val token = sessionToken ?: return
        // Should the page be empty, what is newer than the list as it is now arrived meanwhile.
        val known = _messages.value.maxOfOrNull { it.id ?: 0L } ?: 0L
        try {
            val page = api.history(bearerHeader(token), HISTORY_LIMIT)
            // Unconfirmed own sends are not in the server page, so they are kept and re-appended
            // after it, as are messages newer than the page that arrived while it was fetched.
            // Delivered optimistic copies in the page are replaced by the history entries.
            val newest = page.messages.maxOfOrNull { it.id } ?: known
            val pending = _messages.value.filter {
                (it.clientMessageId != null &&
                    (it.status == MessageStatus.SENDING || it.status == MessageStatus.FAILED)) ||
                    (it.id ?: 0L) > newest
            }
            // The ID set is rebuilt to match the page and the kept messages, which now back the
            // list.
            serverMessageIds.clear()
            page.messages.forEach { serverMessageIds.add(it.id) }
            pending.mapNotNullTo(serverMessageIds) { it.id }
            _messages.value = page.messages.map { it.toChatMessage() } + pending
            _historyError.value = false
        } catch (_: IOException) {
            _historyError.value = true
        } catch (e: HttpException) {
            // Only 401 and 403 end the session. Other HTTP codes show the retryable error state.
            if (e.code() == 401 || e.code() == 403) {
                settings.clearSession()
                navChannel.send(ChatNav.SessionExpired)
            } else {
                _historyError.value = true
            }
        } catch (e: CancellationException) {
            // The view model was cleared: init stops here instead of connecting the socket.
            throw e
        } catch (_: Exception) {
            _historyError.value = true
        }
    }

    /** Retries the history fetch after a previous failure. */
    fun retryHistory() {
        viewModelScope.launch { loadHistory() }
    }

    // --- inbound events -----------------------------------------------------

    private fun handleEvent(event: ServerEvent) {
        when (event) {
            is ConnectionReady -> {
                // Identity from the server overrides the stored settings values.
                myUserId = event.user.id
                myAlias.value = event.user.alias
                // The server's stored read position becomes the floor, so positions at or below it
                // are never sent again.
                lastSentReadId = event.lastReadMessageId ?: 0L
            }
            is PresenceSnapshot -> {
                _participants.value = event.users.map { Participant(it.id, it.alias) }
                _onlineCount.value = event.onlineCount
            }
            is PresenceUserJoined -> {
                // Removing before appending keeps one entry per user and moves a rejoining user to
                // the end.
                val current = _participants.value.filterNot { it.id == event.user.id }
                _participants.value = current + Participant(event.user.id, event.user.alias)
                _onlineCount.value = event.onlineCount
            }
            is PresenceUserLeft -> {
                _participants.value = _participants.value.filterNot { it.id == event.user.id }
                _onlineCount.value = event.onlineCount
                // A departing user's typing indicator is cleared with them.
                typingByUserId.remove(event.user.id)
                publishTyping()
            }
            is MessageCreated -> appendServerMessage(event.message)
            is MessageAck -> handleAck(event)
            is MessageRejected -> updateOwnMessage(event.clientMessageId) {
                it.copy(status = MessageStatus.FAILED)
            }
            is TypingStarted -> {
                // Never show the local user's own typing indicator.
                if (event.user.id != myUserId) {
                    typingByUserId[event.user.id] = event.user.alias
                    publishTyping()
                }
            }
            is TypingStopped -> {
                typingByUserId.remove(event.user.id)
                publishTyping()
            }
            // The client itself turns a refused session into AUTH_FAILED; others' read positions
            // and pongs change nothing on this screen.
            is ConnectionError, is MessageReadUpdated, Pong -> Unit
        }
    }

    /**
     * Appends an incoming `message.created`, de-duplicated against the history
     * fetch and against our own optimistic sends (whose server-assigned IDs are
     * recorded once their ack has been handled).
     */
    private fun appendServerMessage(dto: MessageDto) {
        // HashSet.add returns false for an ID already seen from history or an ack.
        if (!serverMessageIds.add(dto.id)) return
        _messages.value = _messages.value + dto.toChatMessage()
        // Clear the sender's typing indicator once their message arrives.
        if (typingByUserId.remove(dto.senderId) != null) publishTyping()
    }

    private fun handleAck(event: MessageAck) {
        // The server ID is recorded before the message is updated, so a later `message.created`
        // for this same message is dropped by appendServerMessage.
        serverMessageIds.add(event.messageId)
        updateOwnMessage(event.clientMessageId) {
            it.copy(
                id = event.messageId,
                createdAt = parseInstant(event.createdAt) ?: it.createdAt,
                status = MessageStatus.DELIVERED,
            )
        }
    }

    private fun updateOwnMessage(
        clientMessageId: String?,
        transform: (ChatMessage) -> ChatMessage,
    ) {
        _messages.value = _messages.value.map {
            if (it.clientMessageId == clientMessageId) transform(it) else it
        }
    }

    /**
     * Messages still "sending" when the connection drops are flipped to
     * "failed" so they can be retried. Acked and failed messages are untouched.
     */
    private fun markSendingAsFailed() {
        _messages.value = _messages.value.map {
            if (it.status == MessageStatus.SENDING) it.copy(status = MessageStatus.FAILED) else it
        }
    }

    private suspend fun handleConnectionState(state: ConnectionState) {
        // The previous state is read before overwriting, so history is only re-fetched on a
        // RECONNECTING → CONNECTED transition. The first connect relies on the fetch in init.
        val previous = previousConnectionState
        previousConnectionState = state
        when (state) {
            ConnectionState.CONNECTED -> {
                // Re-fetch history after a reconnect so missed messages show up.
                if (previous == ConnectionState.RECONNECTING) loadHistory()
            }
            ConnectionState.RECONNECTING, ConnectionState.DISCONNECTED -> {
                // A later ack still matches by clientMessageId regardless of status, so a message
                // failed here can still turn DELIVERED.
                markSendingAsFailed()
                // Clear typing state while not connected.
                typingByUserId.clear()
                _typingUsers.value = emptyList()
                // No `typing.stop` is sent here, because the socket is not connected.
                typingActive = false
            }
            ConnectionState.AUTH_FAILED -> {
                settings.clearSession()
                navChannel.send(ChatNav.SessionExpired)
            }
            else -> Unit
        }
    }

    private fun publishTyping() {
        _typingUsers.value = typingByUserId.values.toList()
    }

    // --- outbound: messages -------------------------------------------------

    /**
     * Sends [text] (truncated to [MAX_MESSAGE_LENGTH] characters) with an
     * optimistic append. Does nothing for blank input. Marks the
     * message failed immediately if it can't be handed to the socket; otherwise
     * it transitions "sending" → "delivered" when `message.ack` arrives, or to
     * "failed" on `message.rejected`.
     */
    fun sendMessage(text: String) {
        // Truncation comes before the blank check, and `take` counts UTF-16 chars, not code
        // points.
        val body = text.take(MAX_MESSAGE_LENGTH)
        if (body.isBlank()) return

        // The pending typing stop is sent before the message itself.
        stopTyping()

        val clientMessageId = UUID.randomUUID().toString()
        val message = ChatMessage(
            id = null,
            clientMessageId = clientMessageId,
            senderId = myUserId ?: -1L,
            senderAlias = myAlias.value ?: "",
            text = body,
            createdAt = Instant.now(),
            isMine = true,
            status = MessageStatus.SENDING,
        )
        _messages.value = _messages.value + message

        // `send` returning false means the event was never handed to the socket, so no ack will
        // arrive.
        if (!socket.send(MessageSendEvent(clientMessageId = clientMessageId, text = body))) {
            updateOwnMessage(clientMessageId) { it.copy(status = MessageStatus.FAILED) }
        }
    }

    /**
     * Re-sends a previously failed message with the same `clientMessageId`.
     */
    fun retryMessage(clientMessageId: String) {
        // Only FAILED messages are retried, so a second tap while SENDING does nothing.
        val message = _messages.value.firstOrNull {
            it.clientMessageId == clientMessageId && it.status == MessageStatus.FAILED
        } ?: return

        // Reusing the same clientMessageId lets the ack or rejection update this existing bubble.
        updateOwnMessage(clientMessageId) { it.copy(status = MessageStatus.SENDING) }

        if (!socket.send(MessageSendEvent(clientMessageId = clientMessageId, text = message.text))) {
            updateOwnMessage(clientMessageId) { it.copy(status = MessageStatus.FAILED) }
        }
    }

    // --- outbound: typing ---------------------------------------------------

    /**
     * Drives the local user's `typing.start` / `typing.stop`: a start
     * event at most once per [typingThrottleMs] while the field is non-empty,
     * and an automatic stop after [typingIdleMs] of silence.
     */
    fun onInputChanged(text: String) {
        if (text.isBlank()) {
            stopTyping()
            return
        }
        val now = System.currentTimeMillis()
        // The throttle clock only advances on a successful send, so a failed start is retried on
        // the next keystroke. With 3000 ms, keystrokes at 0, 1000 and 3200 ms send starts at 0 and
        // 3200.
        if (now - lastTypingStartAt >= typingThrottleMs && socket.send(TypingStartEvent())) {
            lastTypingStartAt = now
            typingActive = true
        }
        // Each keystroke restarts the idle timer, so the stop goes out typingIdleMs after the last
        // keystroke.
        typingIdleJob?.cancel()
        typingIdleJob = viewModelScope.launch {
            delay(typingIdleMs)
            stopTyping()
        }
    }

    private fun stopTyping() {
        typingIdleJob?.cancel()
        typingIdleJob = null
        // A stop is only sent if a start went out, so clearing an untouched field sends nothing.
        if (typingActive) {
            typingActive = false
            socket.send(TypingStopEvent())
        }
    }

    // --- outbound: read position --------------------------------------------

    /**
     * Reports the read position. Coalesces reads and emits at most one
     * `message.read` per [readDebounceMs] window, and never reports a position
     * it has already reported.
     */
    fun onReadUpTo(messageId: Long) {
        // Drops positions at or below what was already sent or is queued, so the queued value only
        // grows within a window. Reads of 5, 8 and 12 inside one 700 ms window send a single event
        // for 12.
        if (messageId <= lastSentReadId || messageId <= pendingReadId) return
        pendingReadId = messageId
        // While a window is open, only the queued value is raised. The running job reads
        // pendingReadId after its delay, so the latest position wins.
        if (readJob?.isActive == true) return
        readJob = viewModelScope.launch {
            delay(readDebounceMs)
            val toSend = pendingReadId
            pendingReadId = 0L
            // A failed send leaves lastSentReadId unchanged and the queue empty, so a later,
            // higher position can still be reported.
            if (toSend > lastSentReadId && socket.send(MessageReadEvent(lastReadMessageId = toSend))) {
                lastSentReadId = toSend
            }
        }
    }

    override fun onCleared() {
        // The socket is owned by this ViewModel and stops with it.
        socket.shutdown()
    }

    // --- helpers ------------------------------------------------------------

    private fun MessageDto.toChatMessage(): ChatMessage = ChatMessage(
        id = id,
        clientMessageId = null,
        senderId = senderId,
        senderAlias = senderAlias,
        text = text,
        createdAt = parseInstant(createdAt) ?: Instant.now(),
        isMine = myUserId == senderId,
        // Delivery states are tracked client-side; server-loaded own messages
        // are by definition delivered.
        status = if (myUserId == senderId) MessageStatus.DELIVERED else MessageStatus.NONE,
    )

    /**
     * Returns null on any parse failure, and callers supply their own fallback.
     */
    private fun parseInstant(value: String): Instant? =
        try {
            Instant.parse(value)
        } catch (_: Exception) {
            null
        }

    companion object {
        /** Page size for the history fetch. */
        const val HISTORY_LIMIT = 1000

        /** Messages are truncated to 1000 characters. */
        const val MAX_MESSAGE_LENGTH = 1000

        /** Minimum spacing between outbound `typing.start` events. */
        const val TYPING_THROTTLE_MS = 3000L

        /** Idle gap after which an outbound `typing.stop` is emitted. */
        const val TYPING_IDLE_MS = 5000L

        /** Debounce window for outbound `message.read` events. */
        const val READ_DEBOUNCE_MS = 700L
    }
}
