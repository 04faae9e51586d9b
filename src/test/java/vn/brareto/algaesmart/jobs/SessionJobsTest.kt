package vn.brareto.algaesmart.jobs

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import vn.brareto.algaesmart.data.DemoDataProvider

class SessionJobsTest : JobTestBase() {
    private val loginForm = "Địa chỉ máy chủ"
    private fun steps() = server.dashboard.workflowSteps.map { it.title }

    /** The view model factory keeps the first test's Application; each test starts with its own. */

    @Test
    fun restoreStartsInTheShellAndAnUnknownTokenReturnsToTheLoginForm() {
        val user = server.accounts.first().second
        synchronized(server) { server.tokens["luu-san"] = user }
        storage.setServerUrl(server.url)
        storage.saveSession("luu-san", user)
        launch()
        waitUntil { steps().any { shown(it) } }
        assertFalse(shown(loginForm))
        storage.saveSession("khong-ton-tai", user)
        launch()
        waitFor(loginForm)
        waitUntil { storage.getToken() == null }
        assertFalse(shown("Khác"))
    }

    @Test
    fun demoFillsTheTabsShowsTheBannerAndExitReturnsToTheLoginForm() {
        launch()
        waitFor(loginForm)
        button("Vào Chế độ Xem trước").performClick()
        waitFor("Xem trước Demo")
        waitUntil { DemoDataProvider.demoDashboard.workflowSteps.any { shown(it.title) } }
        button("Khác").performClick()
        waitFor(DemoDataProvider.demoUser.email)
        button("Đăng nhập thật").performClick()
        waitFor(loginForm)
        assertFalse(shown("Xem trước Demo"))
    }

    @Test
    fun signOutFromMoreReturnsToTheLoginFormAlsoAfterANewStart() {
        signedIn()
        button("Khác").performClick()
        button("Đăng xuất").performClick()
        waitFor(loginForm)
        assertNull(storage.getToken())
        assertEquals(0, server.tokens.size)
        launch()
        waitFor(loginForm)
        assertFalse(shown("Khác"))
    }
}
