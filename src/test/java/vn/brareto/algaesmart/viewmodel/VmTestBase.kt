package vn.brareto.algaesmart.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import vn.brareto.algaesmart.data.AuthUser
import vn.brareto.algaesmart.data.OfflineQueueEntry
import vn.brareto.algaesmart.data.SecureStorage

/** Shared setup: a MockWebServer answering by path, the app's storage pointed at it, event capture. */
abstract class VmTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    val storage = SecureStorage(app)
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, MockResponse>()
    val events = mutableListOf<UiEvent>()
    val user = AuthUser(email = "a@farm.example", displayName = "An")
    val meOk = """{"authenticated":true,"user":{"email":"a@farm.example"}}"""

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(500)
        }
        server.start()
        storage.setServerUrl(server.url("/").toString())
    }

    @After fun stopServer() { runCatching { server.shutdown() } }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    fun vm() = AlgaeSmartViewModel(app).also { v ->
        CoroutineScope(Dispatchers.Unconfined).launch { v.events.collect { events += it } }
    }

    fun await(cond: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        fail("condition not reached")
    }

    fun entry(id: String, owner: String = "", kind: String = "log", payload: String = "{}") =
        OfflineQueueEntry(id, kind, "Raceway_1", id, "", payload, owner)
}
