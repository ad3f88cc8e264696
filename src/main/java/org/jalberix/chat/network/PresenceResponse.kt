/*
 * Pairs an online count with a list of presence entries, reading the count from the online_count
 * key.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresenceResponse(
    @SerialName("online_count") val onlineCount: Int,
    val users: List<PresenceUserDto>,
)
