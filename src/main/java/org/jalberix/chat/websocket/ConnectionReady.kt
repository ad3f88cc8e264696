/*
 * Server event holding the connected user plus an optional last-read message id and server time,
 * read from snake_case JSON keys.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both nullable fields default to null, so JSON without those keys still decodes.
 */
@Serializable
data class ConnectionReady(
    val user: WsUser,
    @SerialName("last_read_message_id") val lastReadMessageId: Long? = null,
    @SerialName("server_time") val serverTime: String? = null,
) : ServerEvent
