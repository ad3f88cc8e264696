/*
 * Serializable server event with the same fields and JSON keys as PresenceUserJoined.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresenceUserLeft(
    val user: WsUser,
    @SerialName("online_count") val onlineCount: Int,
) : ServerEvent
