/*
 * Sealed marker interface; implementers must live in this package and module.
 */
package org.jalberix.chat.websocket

sealed interface ServerEvent
