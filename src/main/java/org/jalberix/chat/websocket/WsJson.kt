/*
 * Holds two shared JSON configurations, one for decoding and one for encoding.
 */
package org.jalberix.chat.websocket

import kotlinx.serialization.json.Json

object WsJson {
    /**
     * Skips unknown keys in incoming JSON instead of failing.
     */
    val decode = Json { ignoreUnknownKeys = true }
    val encode = Json { encodeDefaults = true }
}
