// A stand-in for the JalbeRix Chat backend, which can't be had here: a small working replacement that
// serves, from what it holds in memory, the REST calls and the chat socket that the app makes, on a
// loopback port (okhttp's MockWebServer). Tests start it, and so do `./build start` and main below.
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Instant
import java.util.Random
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class StubBackend(
    /** The version it offers, and the lowest version code it still supports. */
    @Volatile var latestVersion: String = "1.0.0",
    @Volatile var minSupportedVersionCode: Int = 1,
    @Volatile var releaseNotes: Map<String, String> = emptyMap(),
) : Dispatcher() {
    /** How the APK goes out: without its length, damaged, or cut off halfway. */
    @Volatile var apkWithoutLength = false
    @Volatile var apkDamaged = false
    @Volatile var apkDropped = false

    /** The longest message text it accepts. */
    @Volatile var maxTextLength = 1000

    private class User(val id: Long, val alias: String, val device: String)
    private class Session(val device: String, var expiresAt: Long)
    private class Message(val id: Long, val user: User, val text: String, val createdAt: String)

    private val joinTokens = HashMap<String, Long>()
    private val sessions = HashMap<String, Session>()
    private val users = ArrayList<User>()
    private val messages = ArrayList<Message>()
    private val readPositions = HashMap<Long, Long>()
    private val connections = ArrayList<Connection>()
    private val apk = buildApk()
    private var server: MockWebServer? = null
    var port = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts on [port] of the loopback address (0: any free one; the last port again after [stop]). */
    fun start(port: Int = this.port): StubBackend {
        server = MockWebServer().also {
            it.dispatcher = this
            it.start(InetAddress.getByName("127.0.0.1"), port)
            this.port = it.port
        }
        return this
    }

    /** Shuts the server down, dropping every socket. */
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** A new join token, valid for [ttlMillis] (negative: already expired). */
    @Synchronized
    fun mintJoinToken(ttlMillis: Long = 10 * 60_000L): String =
        UUID.randomUUID().toString().also { joinTokens[it] = System.currentTimeMillis() + ttlMillis }

    /** The join URL of a token, in the form the app's JoinUrlParser reads. */
    fun joinUrl(token: String = mintJoinToken()): String = "$baseUrl/join?token=$token"

    /** Registers [alias] on [device] and returns a session token for it. */
    @Synchronized
    fun registerUser(alias: String, device: String = UUID.randomUUID().toString()): String {
        users.add(User(users.size + 1L, alias, device))
        return newSession(device)
    }

    /** Lets every session expire. */
    @Synchronized
    fun expireSessions() = sessions.values.forEach { it.expiresAt = 0 }

    /** The read position stored for the user of [alias]. */
    @Synchronized
    fun readPosition(alias: String): Long? = users.find { it.alias == alias }?.let { readPositions[it.id] }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "bad_request")
        val body by lazy { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }
        return when (url.encodedPath) {
            "/api/v1/app/version" -> json(200, buildJsonObject {
                put("latest_version", latestVersion)
                put("min_supported_version_code", minSupportedVersionCode)
                putJsonObject("release_notes") { releaseNotes.forEach { (k, v) -> put(k, v) } }
                put("download_url", "$baseUrl/downloads/app.apk")
            })
            "/downloads/app.apk" -> downloadApk()
            "/api/v1/qr/validate" -> validate(body.text("qr_token"), body.text("device_uuid"))
            "/api/v1/register" -> register(body.text("session_token"), body.text("device_uuid"), body.text("alias"))
            "/api/v1/messages" -> {
                val user = userOf(request.getHeader("Authorization")?.removePrefix("Bearer "))
                    ?: return error(401, "invalid_session")
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
                json(200, buildJsonObject { putJsonArray("messages") { messages.takeLast(limit).forEach { add(it.json()) } } })
            }
            "/ws/chat" -> MockResponse().withWebSocketUpgrade(Connection())
            else -> error(404, "not_found")
        }
    }

    private fun downloadApk(): MockResponse {
        val bytes = if (apkDamaged) apk.copyOf(apk.size / 2) else apk
        val response = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        return when {
            apkDropped -> response.setBody(Buffer().write(bytes)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            apkWithoutLength -> response.setChunkedBody(Buffer().write(bytes), 4096)
            else -> response.setBody(Buffer().write(bytes))
        }
    }

    private fun validate(token: String, device: String): MockResponse {
        if (runCatching { UUID.fromString(device) }.isFailure) return error(422, "invalid_uuid")
        val expiry = joinTokens[token] ?: return error(404, "invalid_token")
        if (expiry < System.currentTimeMillis()) return error(410, "expired_token")
        val session = newSession(device)
        val user = users.find { it.device == device }
        return json(200, buildJsonObject {
            put("valid", true)
            put("registered", user != null)
            user?.let { put("alias", it.alias); put("user_id", it.id) }
            put("session_token", session)
            put("session_expires_at", Instant.ofEpochMilli(sessions.getValue(session).expiresAt).toString())
        })
    }

    private fun register(token: String, device: String, alias: String): MockResponse {
        val session = sessions[token]
        if (session == null || session.device != device) return error(401, "invalid_session")
        if (session.expiresAt < System.currentTimeMillis()) return error(401, "expired_session")
        if (!ALIAS.matches(alias)) return error(422, "invalid_alias")
        if (users.any { it.device == device }) return error(409, "device_already_registered")
        if (users.any { it.alias.equals(alias, ignoreCase = true) }) return error(409, "alias_taken")
        val user = User(users.size + 1L, alias, device).also { users.add(it) }
        sessions.remove(token)
        return json(201, buildJsonObject {
            put("user", user.json())
            put("session_token", newSession(device))
            put("registered_at", Instant.now().toString())
        })
    }

    private fun newSession(device: String): String =
        UUID.randomUUID().toString().also { sessions[it] = Session(device, System.currentTimeMillis() + SESSION_TTL) }

    private fun userOf(token: String?): User? {
        val session = sessions[token ?: return null] ?: return null
        if (session.expiresAt < System.currentTimeMillis()) return null
        return users.find { it.device == session.device }
    }

    /** One chat socket; its user is set once it authenticates. */
    private inner class Connection : WebSocketListener() {
        var user: User? = null
        lateinit var socket: WebSocket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StubBackend) {
            val event = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val type = event["type"]?.jsonPrimitive?.content
            val me = user
            if (type == "authenticate") return authenticate(event.text("token"))
            if (me == null) return
            when (type) {
                "message.send" -> send(me, event.text("client_message_id"), event.text("text"))
                "typing.start", "typing.stop" -> others(me).forEach {
                    it.emit(if (type == "typing.start") "typing.started" else "typing.stopped") { put("user", me.json()) }
                }
                "message.read" -> {
                    val id = event["last_read_message_id"]?.jsonPrimitive?.longOrNull ?: return
                    readPositions[me.id] = maxOf(id, readPositions[me.id] ?: 0)
                    others(me).forEach {
                        it.emit("message.read_updated") {
                            put("user_id", me.id); put("alias", me.alias); put("last_read_message_id", readPositions[me.id])
                        }
                    }
                }
                "ping" -> emit("pong") {}
            }
        }

        private fun authenticate(token: String) {
            val me = userOf(token)
            if (me == null) {
                emit("connection.error") { put("code", "invalid_session") }
                socket.close(4401, "invalid_session")
                return
            }
            val wasOnline = online().any { it.id == me.id }
            user = me
            connections.add(this)
            emit("connection.ready") {
                put("user", me.json())
                put("last_read_message_id", readPositions[me.id])
                put("server_time", Instant.now().toString())
            }
            val present = online()
            emit("presence.snapshot") {
                put("online_count", present.size)
                putJsonArray("users") { present.forEach { add(it.json()) } }
            }
            if (!wasOnline) others(me).forEach {
                it.emit("presence.user_joined") { put("user", me.json()); put("online_count", present.size) }
            }
        }

        private fun send(me: User, clientId: String, text: String) {
            val refusal = when {
                text.isBlank() -> "empty_message"
                text.length > maxTextLength -> "message_too_long"
                else -> null
            }
            if (refusal != null) {
                emit("message.rejected") { put("client_message_id", clientId); put("code", refusal) }
                return
            }
            val message = Message(messages.size + 1L, me, text, Instant.now().toString()).also { messages.add(it) }
            emit("message.ack") {
                put("client_message_id", clientId); put("message_id", message.id); put("created_at", message.createdAt)
            }
            connections.forEach { it.emit("message.created") { put("message", message.json()) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave(): Unit = synchronized(this@StubBackend) {
            val me = user ?: return
            if (!connections.remove(this) || online().any { it.id == me.id }) return
            val count = online().size
            others(me).forEach { it.emit("presence.user_left") { put("user", me.json()); put("online_count", count) } }
        }

        fun emit(type: String, fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
            socket.send(buildJsonObject { put("type", type); fields() }.toString())
        }
    }

    private fun online(): List<User> = connections.mapNotNull { it.user }.distinctBy { it.id }

    private fun others(me: User) = connections.filter { it.user != null && it.user?.id != me.id }

    private fun User.json() = buildJsonObject { put("id", id); put("alias", alias) }

    private fun Message.json() = buildJsonObject {
        put("id", id); put("sender_id", user.id); put("sender_alias", user.alias)
        put("message_type", "text"); put("text", text); put("created_at", createdAt)
    }

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun json(status: Int, body: JsonObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String) = json(status, buildJsonObject {
        putJsonObject("detail") { put("code", code); put("message", code) }
    })

    private companion object {
        val ALIAS = Regex("[A-Za-z0-9]{3,10}")
        const val SESSION_TTL = 24 * 3600_000L

        /** A small APK-shaped archive: a manifest entry and some code-sized filler. */
        fun buildApk(): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"org.jalberix.chat\"/>".toByteArray())
                zip.putNextEntry(ZipEntry("classes.dex"))
                zip.write(ByteArray(64 * 1024).also { Random(1).nextBytes(it) })
            }
            return bytes.toByteArray()
        }
    }
}

/** Starts the replacement on the loopback port given (default: any free one) and prints a join URL. */
fun main(args: Array<String>) {
    val backend = StubBackend().start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend replacement at ${backend.baseUrl}")
    println("Join URL: ${backend.joinUrl()}")
    Thread.currentThread().join()
}
