package org.jalberix.chat.network

/**
 * A backend error: the HTTP status plus the optional error [code] and [message]
 * from the response body.
 */
data class ApiError(val httpCode: Int, val code: String?, val message: String?)
