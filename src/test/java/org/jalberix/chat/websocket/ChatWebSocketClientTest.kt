/*
 * Tests ChatWebSocketClient against the stub backend held by BackendRule, run under Robolectric.
 * The client is built lazily on the stub's URL and shut down after each test. One test walks
 * through authentication, the first events, a reconnect after the server drops and returns on the
 * same port, and a repeated connect. The others cover a refused session and the raw JSON parsing
 * and encoding of events.
 */
package org.jalberix.chat.websocket

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.jalberix.chat.BackendRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric: the client's backoff uses kotlin.random, which probes for Android's classes. */
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalCoroutinesApi::class)
class ChatWebSocketClientTest {
    @get:Rule val rule = BackendRule()
    private val backend by lazy { rule.stub }
    /**
     * Lazy, so the client is built only inside a test, from the stub the rule provides.
     */
    private val client by lazy { ChatWebSocketClient(OkHttpClient(), ChatWebSocketClient.wsUrlFor(backend.baseUrl + "/")) }

    @After
    fun stop() = client.shutdown()

    /**
     * Blocks until the state flow shows the wanted state, and fails with a timeout after millis.
     */
    private fun awaitState(state: ConnectionState, millis: Long = 5_000) =
        runBlocking { withTimeout(millis) { client.state.first { it == state } } }

    @Test
    fun authenticatesSendsOnlyWhenReadyAndReconnectsAfterADrop() {
        // The http base URL is turned into a ws URL, with /ws/chat appended.
        assertEquals("ws://127.0.0.1:${backend.port}/ws/chat", ChatWebSocketClient.wsUrlFor(backend.baseUrl + "/"))
        // Before any connection, send refuses and returns false.
        assertFalse(client.send(PingEvent()))
        // The collector starts, and gets 100 ms, before connect, so it is already listening when
        // the first three events arrive.
        val events = CoroutineScope(Dispatchers.Default).async { client.events.take(3).toList() }
        Thread.sleep(100)
        val token = backend.registerUser("alice")
        client.connect(token)
        awaitState(ConnectionState.CONNECTED)
        assertTrue(client.send(PingEvent()))
        runBlocking { withTimeout(5_000) { events.await() } }
        // The stub sends connection.ready, then a presence snapshot with this single user online,
        // then the pong that answers the ping.
        assertTrue(events.getCompleted()[0] is ConnectionReady)
        assertEquals(1, (events.getCompleted()[1] as PresenceSnapshot).onlineCount)
        assertEquals(Pong, events.getCompleted()[2])

        // Stopping the stub drops the socket, and the client must move to RECONNECTING. The stub
        // then restarts on the same port, and the longer timeout leaves room for the client's
        // backoff.
        backend.stop()
        awaitState(ConnectionState.RECONNECTING)
        backend.start(backend.port)
        awaitState(ConnectionState.CONNECTED, millis = 10_000)

        // Connecting again replaces the open socket; the old one's end starts no reconnect.
        val states = CopyOnWriteArrayList<ConnectionState>()
        val watch = CoroutineScope(Dispatchers.Default).launch { client.state.collect { states += it } }
        client.connect(token)
        // A two-second window to catch any state the second connect passes through.
        Thread.sleep(2_000)
        watch.cancel()
        assertFalse(states.toString(), ConnectionState.RECONNECTING in states)
        assertEquals(ConnectionState.CONNECTED, client.state.value)
    }

    @Test
    fun aRefusedSessionFailsAuthenticationAndIsNotRetried() {
        client.connect("no such session")
        awaitState(ConnectionState.AUTH_FAILED)
        // Waits 1.6 s for a retry that must not happen, so the state stays AUTH_FAILED.
        Thread.sleep(1_600)
        assertEquals(ConnectionState.AUTH_FAILED, client.state.value)
    }

    @Test
    fun serverEventsParseByTypeAndBadFramesAreSkipped() {
        // The code field of connection.error is carried into the event, and pong ignores extra
        // fields.
        assertEquals(ConnectionError("expired_session"), parseServerEvent("""{"type":"connection.error","code":"expired_session"}"""))
        assertEquals(Pong, parseServerEvent("""{"type":"pong","extra":1}"""))
        assertEquals(MessageReadUpdated(2, "bob", 9), parseServerEvent("""{"type":"message.read_updated","user_id":2,"alias":"bob","last_read_message_id":9}"""))
        // These all parse to null: an ack missing its other fields, an unknown type, a null type,
        // a JSON array, and truncated JSON.
        listOf("""{"type":"message.ack","client_message_id":"c"}""", """{"type":"nope"}""", """{"type":null}""", "[1]", "{").forEach {
            assertNull(it, parseServerEvent(it))
        }
        // The expected encoding puts the token field before the type field.
        assertEquals("""{"token":"t","type":"authenticate"}""", encodeClientEvent(AuthenticateEvent("t")))
    }
}
