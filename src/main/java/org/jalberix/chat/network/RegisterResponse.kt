/*
 * Serializable pairing of a registered user with its session token, under snake_case JSON keys.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * registeredAt defaults to null, so decoding accepts JSON without registered_at.
 */
@Serializable
data class RegisterResponse(
    val user: RegisteredUser,
    @SerialName("session_token") val sessionToken: String,
    @SerialName("registered_at") val registeredAt: String? = null,
)
