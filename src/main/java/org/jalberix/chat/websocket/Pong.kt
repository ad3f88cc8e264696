/*
 * Server event with no fields, declared as one shared data object instance.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

@Serializable
data object Pong : ServerEvent
