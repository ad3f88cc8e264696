/*
 * Carries a server reply as kotlinx.serialization data: two flags, optional alias, user id and
 * expiry, and a session token.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if valid, registered or session_token is absent, since they have no default; the
 * other keys may be left out and become null.
 */
@Serializable
data class ValidateResponse(
    val valid: Boolean,
    val registered: Boolean,
    val alias: String? = null,
    @SerialName("user_id") val userId: Long? = null,
    @SerialName("session_token") val sessionToken: String,
    @SerialName("session_expires_at") val sessionExpiresAt: String? = null
)
