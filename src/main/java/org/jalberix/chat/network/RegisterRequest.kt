/*
 * Serializable bundle of a session token, a device UUID, an alias and an app version, all held as
 * strings.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    @SerialName("session_token") val sessionToken: String,
    @SerialName("device_uuid")   val deviceUuid: String,
    val alias: String,
    @SerialName("app_version")   val appVersion: String,
)
