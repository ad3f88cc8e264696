package org.jalberix.chat

import java.net.URI
import org.junit.rules.ExternalResource
import stubs.StubBackend

/**
 * A fresh backend replacement for each test, set up by [configure] and started (unless [up] is
 * false) before the activity, on the loopback port of the setting that App reads (pom.xml).
 */
class BackendRule(private val up: Boolean = true, private val configure: StubBackend.() -> Unit = {}) : ExternalResource() {
    val port = URI(System.getProperty("org.jalberix.chat.baseUrl")).port
    lateinit var stub: StubBackend

    override fun before() {
        stub = StubBackend().apply(configure)
        if (up) stub.start(port)
    }

    override fun after() = stub.stop()
}
