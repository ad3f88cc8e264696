package org.jalberix.chat.ui.chat

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import androidx.lifecycle.ViewModelStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jalberix.chat.FakeApi
import org.jalberix.chat.ViewModelRule
import org.jalberix.chat.httpError
import org.jalberix.chat.models.MessageStatus
import org.jalberix.chat.network.HistoryResponse
import org.jalberix.chat.network.MessageDto
import org.jalberix.chat.websocket.ChatWebSocketClient
import org.jalberix.chat.websocket.ClientEvent
import org.jalberix.chat.websocket.ConnectionReady
import org.jalberix.chat.websocket.ConnectionState
import org.jalberix.chat.websocket.MessageAck
import org.jalberix.chat.websocket.MessageCreated
import org.jalberix.chat.websocket.MessageReadEvent
import org.jalberix.chat.websocket.MessageRejected
import org.jalberix.chat.websocket.MessageSendEvent
import org.jalberix.chat.websocket.ServerEvent
import org.jalberix.chat.websocket.TypingStartEvent
import org.jalberix.chat.websocket.TypingStopEvent
import org.jalberix.chat.websocket.WsUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {
    @get:Rule val rule = ViewModelRule()

    /** The socket, as the view model sees it: its state and events are set by the test. */
    private class FakeSocket : ChatWebSocketClient(OkHttpClient(), "ws://unused") {
        val sent = CopyOnWriteArrayList<ClientEvent>()
        var open = true
        override fun connect(token: String) { stateFlow.value = ConnectionState.CONNECTED }
        override fun send(event: ClientEvent) = open.also { if (it) sent += event }
        override fun shutdown() = Unit
        fun receive(event: ServerEvent) = check(eventFlow.tryEmit(event))
        fun set(state: ConnectionState) { stateFlow.value = state }
    }

    private val socket = FakeSocket()
    private var history = listOf(dto(1, 2, "hello"), dto(2, 1, "mine"))
    private var historyCalls = 0
    private var historyDown = false
    private var historyGate: CompletableDeferred<Unit>? = null
    private val api = object : FakeApi() {
        override suspend fun history(authorization: String, limit: Int): HistoryResponse {
            assertEquals("Bearer token", authorization)
            historyCalls++
            historyGate?.await()
            if (historyDown) throw IOException("offline")
            if (history.isEmpty()) throw httpError(401, "")
            return HistoryResponse(history)
        }
    }

    private fun dto(id: Long, sender: Long, text: String) =
        MessageDto(id, sender, "user$sender", text = text, createdAt = "2026-12-17T10:00:00Z")

    private fun viewModel(): ChatViewModel {
        rule.onMain {
            rule.settings.setSessionToken("token")
            rule.settings.setUser("me", 1)
        }
        return rule.onMain { ChatViewModel(api, socket, rule.settings, typingThrottleMs = 60_000, typingIdleMs = 100, readDebounceMs = 100) }
            .also { vm -> rule.eventually { vm.messages.value.size == 2 } }
    }

    private fun ChatViewModel.statusOf(text: String) = messages.value.single { it.text == text }.status

    private fun lastSendId() = (socket.sent.last() as MessageSendEvent).clientMessageId

    @Test
    fun historyMarksOwnMessagesAndLiveCopiesAreDroppedOnce() {
        val vm = viewModel()
        assertEquals(listOf(MessageStatus.NONE, MessageStatus.DELIVERED), vm.messages.value.map { it.status })
        socket.receive(MessageCreated(dto(2, 1, "mine")))
        socket.receive(MessageCreated(dto(3, 2, "new")))
        socket.receive(MessageCreated(dto(3, 2, "new")))
        rule.eventually { vm.messages.value.size == 3 }
        assertEquals(listOf("hello", "mine", "new"), rule.onMain { vm.messages.value.map { it.text } })
    }

    @Test
    fun sendingTurnsDeliveredOnAckAndFailedOnRejectOrWhenTheSocketIsShut() {
        val vm = viewModel()
        rule.onMain { vm.sendMessage("a") }
        val a = lastSendId()
        assertEquals(MessageStatus.SENDING, vm.statusOf("a"))
        socket.receive(MessageAck(a, 7, "2026-12-17T10:01:00Z"))
        rule.eventually { vm.statusOf("a") == MessageStatus.DELIVERED }
        socket.receive(MessageCreated(dto(7, 1, "a")))
        rule.onMain { vm.sendMessage("b") }
        val b = lastSendId()
        socket.receive(MessageRejected(b, "message_too_long"))
        rule.eventually { vm.statusOf("b") == MessageStatus.FAILED }
        assertEquals(1, vm.messages.value.count { it.text == "a" })

        rule.onMain { vm.retryMessage(b) }
        assertEquals(MessageStatus.SENDING, vm.statusOf("b"))
        assertEquals(b, lastSendId())
        socket.open = false
        rule.onMain { vm.sendMessage("c") }
        assertEquals(MessageStatus.FAILED, vm.statusOf("c"))
        rule.onMain { vm.sendMessage("   ") }
        assertEquals(5, vm.messages.value.size)
    }

    @Test
    fun aDropFailsWhatIsSendingAndTheReconnectRefreshesHistoryKeepingIt() {
        val vm = viewModel()
        rule.onMain { vm.sendMessage("pending") }
        socket.set(ConnectionState.RECONNECTING)
        rule.eventually { vm.statusOf("pending") == MessageStatus.FAILED }
        history = history + dto(3, 2, "missed")
        val gate = CompletableDeferred<Unit>().also { historyGate = it }
        socket.set(ConnectionState.CONNECTED)
        rule.eventually { historyCalls == 2 }
        socket.receive(MessageCreated(dto(4, 2, "live")))
        rule.eventually { vm.messages.value.size == 4 }
        gate.complete(Unit)
        rule.onMain { } // the page is merged
        assertEquals(listOf("hello", "mine", "missed", "pending", "live"), rule.onMain { vm.messages.value.map { it.text } })
    }

    @Test
    fun clearedDuringTheFirstHistoryLoadItOpensNoSocket() {
        historyGate = CompletableDeferred()
        rule.onMain { rule.settings.setSessionToken("token") }
        val vm = rule.onMain { ChatViewModel(api, socket, rule.settings) }
        rule.eventually { historyCalls == 1 }
        rule.onMain { ViewModelStore().apply { put("chat", vm) }.clear() }
        rule.onMain { }
        assertEquals(ConnectionState.DISCONNECTED, socket.state.value)
    }

    @Test
    fun aFailedHistoryLoadShowsTheErrorUntilARetrySucceeds() {
        val vm = viewModel()
        historyDown = true
        socket.set(ConnectionState.RECONNECTING)
        rule.onMain { } // the state collector runs first
        socket.set(ConnectionState.CONNECTED)
        rule.eventually { vm.historyError.value }
        historyDown = false
        rule.onMain { vm.retryHistory() }
        rule.eventually { !vm.historyError.value }
        assertEquals(3, historyCalls)
    }

    @Test
    fun typingStartsAtMostOncePerThrottleAndStopsWhenIdle() {
        val vm = viewModel()
        rule.onMain { vm.onInputChanged("h"); vm.onInputChanged("hi") }
        assertEquals(listOf(TypingStartEvent()), socket.sent)
        rule.eventually { socket.sent.size == 2 }
        assertEquals(TypingStopEvent(), socket.sent.last())
        rule.onMain { vm.onInputChanged("") }
        assertEquals(2, socket.sent.size)
    }

    @Test
    fun readPositionsAreDebouncedAndNeverReportedTwice() {
        val vm = viewModel()
        socket.receive(ConnectionReady(WsUser(1, "me on the server"), lastReadMessageId = 4))
        rule.eventually { vm.myAlias.value == "me on the server" }
        rule.onMain { vm.onReadUpTo(4) }
        Thread.sleep(200)
        rule.onMain { vm.onReadUpTo(5); vm.onReadUpTo(8); vm.onReadUpTo(12); vm.onReadUpTo(9) }
        rule.eventually { socket.sent.isNotEmpty() }
        rule.onMain { vm.onReadUpTo(12) }
        Thread.sleep(200)
        assertEquals(listOf(MessageReadEvent(12)), socket.sent)
    }

    @Test
    fun aRefusedHistoryOrAuthenticationClearsTheSessionAndLeaves() {
        val vm = viewModel()
        socket.set(ConnectionState.AUTH_FAILED)
        assertEquals(ChatNav.SessionExpired, rule.onMain { withTimeout(5_000) { vm.navEvents.first() } })
        assertNull(rule.onMain { rule.settings.sessionToken.first() })

        history = emptyList()
        rule.onMain { rule.settings.setSessionToken("token") }
        rule.onMain { vm.retryHistory() }
        assertEquals(ChatNav.SessionExpired, rule.onMain { withTimeout(5_000) { vm.navEvents.first() } })
    }
}
