/*
 * Serializable client event carrying only a type string, defaulting to typing.start.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

@Serializable
data class TypingStartEvent(
    val type: String = "typing.start",
) : ClientEvent
