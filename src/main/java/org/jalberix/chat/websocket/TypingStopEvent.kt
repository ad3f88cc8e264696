/*
 * Client event telling the server that this client stopped typing.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

@Serializable
data class TypingStopEvent(
    val type: String = "typing.stop"
) : ClientEvent
