package org.jalberix.chat.network

import kotlinx.serialization.Serializable

/** A page of the room's history, oldest message first. */
@Serializable
data class HistoryResponse(
    val messages: List<MessageDto>,
)
