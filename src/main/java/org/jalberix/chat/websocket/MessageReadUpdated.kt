package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server → client: a user's read watermark changed. */
@Serializable
data class MessageReadUpdated(
    @SerialName("user_id") val userId: Long,
    val alias: String? = null,
    @SerialName("last_read_message_id") val lastReadMessageId: Long,
) : ServerEvent
