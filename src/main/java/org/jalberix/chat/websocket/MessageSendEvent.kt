/*
 * Client event carrying chat text with a client-supplied id, serialized under the key
 * client_message_id; type defaults to "message.send".
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageSendEvent(
    @SerialName("client_message_id") val clientMessageId: String,
    val text: String,
    val type: String = "message.send",
) : ClientEvent
