/*
 * Converts websocket traffic between JSON text and typed events. Outgoing client events are
 * matched by their concrete type and encoded with that type's own serializer through
 * WsJson.encode. Incoming text is first parsed into a JSON tree, then routed on its "type" string
 * and decoded through WsJson.decode with the matching server-event serializer. Malformed text, a
 * missing type and an unknown type all give null instead of an exception.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * This when is an expression with no else branch, so it must cover every ClientEvent subtype, and
 * any new subtype needs its own branch here.
 */
fun encodeClientEvent(event: ClientEvent): String = when (event) {
    is AuthenticateEvent -> WsJson.encode.encodeToString(AuthenticateEvent.serializer(), event)
    is MessageSendEvent -> WsJson.encode.encodeToString(MessageSendEvent.serializer(), event)
    is TypingStartEvent -> WsJson.encode.encodeToString(TypingStartEvent.serializer(), event)
    is TypingStopEvent -> WsJson.encode.encodeToString(TypingStopEvent.serializer(), event)
    is MessageReadEvent -> WsJson.encode.encodeToString(MessageReadEvent.serializer(), event)
    is PingEvent -> WsJson.encode.encodeToString(PingEvent.serializer(), event)
}

fun parseServerEvent(text: String): ServerEvent? {
    val json = try {
        WsJson.decode.parseToJsonElement(text)
    } catch (_: Exception) {
        return null
    }
    // A JSON array or primitive, such as "[]" or "42", has no type field, so it is dropped here.
    val obj = json as? JsonObject ?: return null
    // A missing type field, or one set to JSON null, yields null.
    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: return null
    return try {
        when (type) {
            "connection.ready" -> WsJson.decode.decodeFromJsonElement(ConnectionReady.serializer(), json)
            "presence.snapshot" -> WsJson.decode.decodeFromJsonElement(PresenceSnapshot.serializer(), json)
            "presence.user_joined" -> WsJson.decode.decodeFromJsonElement(PresenceUserJoined.serializer(), json)
            "presence.user_left" -> WsJson.decode.decodeFromJsonElement(PresenceUserLeft.serializer(), json)
            "message.created" -> WsJson.decode.decodeFromJsonElement(MessageCreated.serializer(), json)
            "message.ack" -> WsJson.decode.decodeFromJsonElement(MessageAck.serializer(), json)
            "message.rejected" -> WsJson.decode.decodeFromJsonElement(MessageRejected.serializer(), json)
            "message.read_updated" -> WsJson.decode.decodeFromJsonElement(MessageReadUpdated.serializer(), json)
            "typing.started" -> WsJson.decode.decodeFromJsonElement(TypingStarted.serializer(), json)
            "typing.stopped" -> WsJson.decode.decodeFromJsonElement(TypingStopped.serializer(), json)
            "pong" -> Pong
            "connection.error" -> WsJson.decode.decodeFromJsonElement(ConnectionError.serializer(), json)
            else -> null
        }
    } catch (_: Exception) {
        // Decoding failures also become null, for example when a field the chosen type requires is
        // absent.
        null
    }
}
