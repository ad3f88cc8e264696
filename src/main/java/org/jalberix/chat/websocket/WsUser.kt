package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

/**
 * WebSocket user info
 *
 */
@Serializable
data class WsUser(
    val id: Long,
    val alias: String
)
