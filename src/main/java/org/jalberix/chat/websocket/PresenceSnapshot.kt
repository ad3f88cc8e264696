/*
 * Server event pairing an online count, serialized as online_count, with a WsUser list.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresenceSnapshot(
    @SerialName("online_count") val onlineCount: Int,
    val users: List<WsUser>,
) : ServerEvent
