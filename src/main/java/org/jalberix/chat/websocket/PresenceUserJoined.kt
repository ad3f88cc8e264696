/*
 * Serializable server event holding a WsUser and the online count, keyed online_count in JSON.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresenceUserJoined(
    val user: WsUser,
    @SerialName("online_count") val onlineCount: Int,
) : ServerEvent
