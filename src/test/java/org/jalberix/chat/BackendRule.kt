package org.jalberix.chat

import java.net.URI
import org.junit.rules.ExternalResource
import stubs.StubBackend

/**
 * A fresh backend replacement for each test, on the loopback port of the setting that App reads
 * (pom.xml), set up by [configure] before the activity starts.
 */
class BackendRule(private val configure: StubBackend.() -> Unit = {}) : ExternalResource() {
    lateinit var stub: StubBackend

    override fun before() {
        stub = StubBackend().apply(configure).start(URI(System.getProperty("org.jalberix.chat.baseUrl")).port)
    }

    override fun after() = stub.stop()
}
