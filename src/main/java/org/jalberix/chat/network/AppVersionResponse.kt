package org.jalberix.chat.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app version the backend offers. release_notes maps a language code to its text and may be
 * empty; download_url may be absent.
 */
@Serializable
data class AppVersionResponse(
    @SerialName("latest_version") val latestVersion: String,
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int,
    @SerialName("release_notes") val releaseNotes: Map<String, String> = emptyMap(),
    @SerialName("download_url") val downloadUrl: String? = null,
)
