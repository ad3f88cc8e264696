package org.jalberix.chat

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.ResponseBody.Companion.toResponseBody
import org.jalberix.chat.network.AppVersionResponse
import org.jalberix.chat.network.ChatApi
import org.jalberix.chat.network.HistoryResponse
import org.jalberix.chat.network.RegisterRequest
import org.jalberix.chat.network.RegisterResponse
import org.jalberix.chat.network.ValidateRequest
import org.jalberix.chat.network.ValidateResponse
import org.junit.Assert.fail
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import retrofit2.HttpException
import retrofit2.Response

/**
 * For view models (run under Robolectric, where Android's main dispatcher can load): their main
 * dispatcher is one thread of its own, and their settings live in a temporary file.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ViewModelRule : TestWatcher() {
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val settings = org.jalberix.chat.storage.SettingsStore(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
            File.createTempFile("settings", ".preferences_pb").also { it.delete() }
        },
    )

    override fun starting(description: Description) = Dispatchers.setMain(main)

    override fun finished(description: Description) {
        Dispatchers.resetMain()
        main.close()
    }

    /** Runs [block] on the main thread, as the UI calls the view models. */
    fun <T> onMain(block: suspend () -> T): T = runBlocking(main) { block() }

    /** Waits up to five seconds for [check], read on the main thread. */
    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!onMain { check() }) {
            if (System.currentTimeMillis() > end) fail("condition not met")
            Thread.sleep(10)
        }
    }
}

/** A backend error answer as Retrofit raises it. */
fun httpError(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))

/** An HTTP error whose body carries the backend's error [code]. */
fun apiError(status: Int, code: String) = httpError(status, """{"detail":{"code":"$code"}}""")

/** A ChatApi whose calls fail unless a test overrides them. */
open class FakeApi : ChatApi {
    override suspend fun appVersion(): AppVersionResponse = error("not called")
    override suspend fun validate(request: ValidateRequest): ValidateResponse = error("not called")
    override suspend fun register(request: RegisterRequest): RegisterResponse = error("not called")
    override suspend fun history(authorization: String, limit: Int): HistoryResponse = error("not called")
}
