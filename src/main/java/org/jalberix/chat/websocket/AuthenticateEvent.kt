package org.jalberix.chat.websocket

import kotlinx.serialization.Serializable

/** Client → server: the first event on a new socket, carrying the session token. */
@Serializable
data class AuthenticateEvent(
    val token: String,
    val type: String = "authenticate",
) : ClientEvent
