package org.jalberix.chat.websocket

/**
 * An event sent from the client to the chat gateway.
 */
sealed interface ClientEvent
