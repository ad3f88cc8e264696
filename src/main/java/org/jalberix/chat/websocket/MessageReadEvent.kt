package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Client → server: announce read state up to [lastReadMessageId]. */
@Serializable
data class MessageReadEvent(
    @SerialName("last_read_message_id") val lastReadMessageId: Long,
    val type: String = "message.read",
) : ClientEvent
