package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server → client: a sent message was refused, keyed by client_message_id; message may be absent.
 */
@Serializable
data class MessageRejected(
    // Note the snake_case → camelCase mapping. `@SerialName` is the
    // kotlinx.serialization equivalent of Jackson's @JsonProperty.
    @SerialName("client_message_id") val clientMessageId: String,
    val code: String,
    val message: String? = null,
) : ServerEvent
