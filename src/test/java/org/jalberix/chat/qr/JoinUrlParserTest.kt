package org.jalberix.chat.qr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JoinUrlParserTest {
    private val parser = JoinUrlParser("https://chat.backend.example")

    @Test
    fun readsTheTokenOfAJoinUrlOnTheBaseUrl() {
        assertEquals("abc", parser.parseToken("https://chat.backend.example/join?token=abc"))
        assertEquals("a b", parser.parseToken(" https://chat.backend.example/join/?token=a%20b\n"))
        assertEquals("t", JoinUrlParser("http://127.0.0.1:8080/api/").parseToken("http://127.0.0.1:8080/api/join?token=t"))
    }

    @Test
    fun refusesOtherHostsSchemesPortsPathsMissingTokensAndText() {
        listOf(
            "https://evil.example/join?token=abc",
            "http://chat.backend.example/join?token=abc",
            "https://chat.backend.example:8443/join?token=abc",
            "https://chat.backend.example/other?token=abc",
            "https://chat.backend.example/join",
            "https://chat.backend.example/join?token=",
            "hello",
        ).forEach { assertNull(it, parser.parseToken(it)) }
    }
}
