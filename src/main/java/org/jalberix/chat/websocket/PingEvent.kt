/*
 * Client event with only a type field, which defaults to "ping".
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

@Serializable
data class PingEvent(val type: String = "ping") : ClientEvent
