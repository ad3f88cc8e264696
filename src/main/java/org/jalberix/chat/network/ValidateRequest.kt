/*
 * Serializable QR token and device UUID pair; neither field has a default, so both are required.
 */
package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ValidateRequest(
    @SerialName("qr_token") val qrToken: String,
    @SerialName("device_uuid") val deviceUuid: String,
)
