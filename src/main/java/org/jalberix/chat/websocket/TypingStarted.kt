/*
 * Server event announcing that the given user began typing.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

@Serializable
data class TypingStarted(
    val user: WsUser
) : ServerEvent
