package org.jalberix.chat.network

import org.jalberix.chat.httpError
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiErrorTest {
    @Test
    fun readsTheErrorEnvelopeAndFallsBackToTheStatusAlone() {
        assertEquals(ApiError(409, "alias_taken", "Taken"), parseApiError(httpError(409, """{"detail":{"code":"alias_taken","message":"Taken"}}""")))
        assertEquals(ApiError(400, null, "Bad"), parseApiError(httpError(400, """{"detail":"Bad"}""")))
        assertEquals(ApiError(500, null, null), parseApiError(httpError(500, "<html>oops</html>")))
        assertEquals(ApiError(502, null, null), parseApiError(httpError(502, "")))
    }
}
