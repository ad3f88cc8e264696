/*
 * Holds one chat message in serialized form, mapping its snake_case keys onto Kotlin properties.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the message_type key is absent, decoding fills in "text".
 */
@Serializable
data class MessageDto(
    val id: Long,
    @SerialName("sender_id") val senderId: Long,
    @SerialName("sender_alias") val senderAlias: String,
    @SerialName("message_type") val messageType: String = "text",
    val text: String,
    @SerialName("created_at") val createdAt: String,
)
