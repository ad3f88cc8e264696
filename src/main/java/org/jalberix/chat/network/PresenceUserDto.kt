/*
 * Serializable pair of a numeric id and an alias; the serialized keys are the property names
 * unchanged.
 */
package org.jalberix.chat.network

import kotlinx.serialization.Serializable

@Serializable
data class PresenceUserDto(
    val id: Long,
    val alias: String,
)
