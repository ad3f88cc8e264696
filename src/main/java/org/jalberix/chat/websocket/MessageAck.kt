/*
 * Server event pairing the client_message_id string with the numeric message_id and its created_at
 * text.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageAck(
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("message_id") val messageId: Long,
    @SerialName("created_at") val createdAt: String,
) : ServerEvent
