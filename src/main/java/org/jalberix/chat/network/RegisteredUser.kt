/*
 * Serializable user record with a numeric id and alias, nested inside RegisterResponse.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * createdAt defaults to null, so a missing created_at key still decodes.
 */
@Serializable
data class RegisteredUser(
    val id: Long,
    val alias: String,
    @SerialName("created_at") val createdAt: String? = null,
)
