/*
 * Holds one chat message with nullable ids, sender details, timestamp and status.
 */
package org.jalberix.chat.models

import java.time.Instant

data class ChatMessage(
    val id: Long?,
    val clientMessageId: String?,
    val senderId: Long,
    val senderAlias: String,
    val text: String,
    val createdAt: Instant,
    val isMine: Boolean,
    val status: MessageStatus
)
