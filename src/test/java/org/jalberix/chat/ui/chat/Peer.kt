package org.jalberix.chat.ui.chat

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** A second chat user: a plain socket client of the test's own, authenticated with [token]. */
class Peer(baseUrl: String, token: String) : WebSocketListener() {
    val received = CopyOnWriteArrayList<JsonObject>()
    private val socket = OkHttpClient().newWebSocket(Request.Builder().url("$baseUrl/ws/chat").build(), this)

    init {
        send("""{"type":"authenticate","token":"$token"}""")
    }

    fun send(json: String) = socket.send(json)

    fun say(text: String) = send("""{"type":"message.send","client_message_id":"${text.hashCode()}","text":"$text"}""")

    fun leave() = socket.close(1000, null)

    /** Whether an event of [type] whose JSON contains [content] has arrived. */
    fun got(type: String, content: String = "") =
        received.any { it["type"].toString() == "\"$type\"" && it.toString().contains(content) }

    override fun onMessage(webSocket: WebSocket, text: String) {
        received.add(Json.parseToJsonElement(text).jsonObject)
    }
}
