package org.jalberix.chat.qr

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Reads the token of a join URL, `<baseUrl>/join?token=<token>`. */
class JoinUrlParser(baseUrl: String) {
    private val base = baseUrl.toHttpUrlOrNull()

    /** The token, or null for another host, another path, no token or text that is no URL. */
    fun parseToken(raw: String): String? {
        val url = raw.trim().toHttpUrlOrNull() ?: return null
        if (base == null || url.scheme != base.scheme || url.host != base.host || url.port != base.port) return null
        if (url.encodedPath.trimEnd('/') != base.encodedPath.trimEnd('/') + "/join") return null
        return url.queryParameter("token")?.takeIf { it.isNotBlank() }
    }
}
