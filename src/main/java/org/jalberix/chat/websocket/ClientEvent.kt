package org.jalberix.chat.websocket

/**
 * An event sent from the client to the chat gateway.
 */
interface ClientEvent
