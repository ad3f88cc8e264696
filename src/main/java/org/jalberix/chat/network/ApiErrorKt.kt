/*
 * Converts a Retrofit HttpException into an ApiError, keeping the HTTP status and filling code and
 * message from the JSON error body when it parses.
 */
@file:JvmName("ApiErrorKt")

package org.jalberix.chat.network

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject

import retrofit2.HttpException

/**
 * Ignores unknown keys so extra fields do not break parsing.
 */
private val errorJson = Json { ignoreUnknownKeys = true }

/** Parse the `{"detail": {"code": ..., "message": ...}}` error envelope. Never throws. */
fun parseApiError(e: HttpException): ApiError {
    // An IOException while reading counts as no body.
    val body = try {
        e.response()?.errorBody()?.string()
    } catch (_: IOException) {
        null
    }
    if (body.isNullOrBlank()) return ApiError(e.code(), null, null)
    return try {
        val detail = errorJson.parseToJsonElement(body).jsonObject["detail"]
        // A primitive detail becomes the message; an array detail throws and falls to the catch.
        when (detail) {
            null -> ApiError(e.code(), null, null)
            is JsonObject -> ApiError(
                e.code(),
                detail["code"]?.jsonPrimitive?.content,
                detail["message"]?.jsonPrimitive?.content
            )
            else -> ApiError(e.code(), null, detail.jsonPrimitive.content)
        }
    } catch (_: Exception) {
        ApiError(e.code(), null, null)
    }
}
