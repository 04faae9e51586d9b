package vn.brareto.algaesmart.jobs

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import vn.brareto.algaesmart.MainActivity
import vn.brareto.algaesmart.data.SecureStorage
import vn.brareto.algaesmart.stubs.MesServerStub

/** A job as a user runs it: MainActivity as the app joins it, against the stand-in server on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class JobTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val storage = SecureStorage(app)
    lateinit var server: MesServerStub
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        // AndroidX caches its view-model factory with the first test's Application: each test gets its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        server = MesServerStub.start(0)
    }

    @After fun stopAll() {
        scenario?.close()
        server.stop()
    }

    /** A new start of the app: the activity with a fresh view model that reads the saved settings. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Lets the app's network threads and main looper run until the condition holds. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("not reached in $timeoutMs ms")
            Thread.sleep(50)
        }
    }

    fun shown(text: String, substring: Boolean = true) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithContentDescription(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = true) = waitUntil { shown(text, substring) }

    fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    fun button(text: String): SemanticsNodeInteraction = rule.onNode(hasClickAction() and hasText(text, substring = true))

    /** Waits for a control, scrolls it into view where it lies in a list, and taps it. */
    fun tap(text: String) {
        waitFor(text)
        button(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Fresh start, then the login form filled with the stand-in's address and an account. */
    fun signIn(email: String = "kysu@algaefarm.example", password: String = "kysu2026") {
        launch()
        waitFor("Địa chỉ máy chủ")
        field("Địa chỉ máy chủ").performTextReplacement(server.url)
        field("Email / Tên đăng nhập").performTextReplacement(email)
        field("Mật khẩu").performTextReplacement(password)
        button("Đăng nhập").performClick()
    }

    fun signedIn() {
        signIn()
        waitFor("Quy trình")
    }
}
