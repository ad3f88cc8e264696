/*
 * Serializable server event carrying an error code and an optional message.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

/**
 * The default lets payloads omit message, which then decodes as null.
 */
@Serializable
data class ConnectionError(
    val code: String,
    val message: String? = null,
) : ServerEvent
