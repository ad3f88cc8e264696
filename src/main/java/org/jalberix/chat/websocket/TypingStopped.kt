/*
 * Server event announcing that the given user stopped typing.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

@Serializable
data class TypingStopped(
    val user: WsUser
) : ServerEvent
