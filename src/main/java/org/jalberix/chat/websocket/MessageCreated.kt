/*
 * Server event that wraps one MessageDto under the JSON key message.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable
import org.jalberix.chat.network.MessageDto

@Serializable
data class MessageCreated(
    val message: MessageDto,
) : ServerEvent
