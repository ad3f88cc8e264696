/*
 * Lists connection states, keeping an authentication failure separate from a plain disconnect.
 */
package org.jalberix.chat.websocket

enum class ConnectionState {
    CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, AUTH_FAILED
}
