package vn.brareto.algaesmart.jobs

import androidx.compose.ui.semantics.SemanticsProperties.HorizontalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config
import vn.brareto.algaesmart.data.DemoDataProvider

class SessionJobsTest : JobTestBase() {
    private val loginForm = "Địa chỉ máy chủ"
    private fun steps() = server.dashboard.workflowSteps.map { it.title }

    @Test
    fun restoreStartsInTheShellAndAnUnknownTokenReturnsToTheLoginForm() {
        signedIn()
        launch()
        waitUntil { steps().any { shown(it) } }
        assertFalse(shown(loginForm))
        synchronized(server) { server.tokens.clear() }
        launch()
        waitFor(loginForm)
        waitUntil { storage.getToken() == null }
        assertFalse(shown("Khác"))
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun demoFillsTheTabsShowsTheLockStopsAStationAndExitReturnsToTheLoginForm() {
        launch()
        waitFor(loginForm)
        button("Vào Chế độ Xem trước").performClick()
        waitFor("Xem trước Demo")
        waitUntil { DemoDataProvider.demoDashboard.workflowSteps.any { shown(it.title) } }
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(HorizontalScrollAxisRange)).performScrollToNode(hasText("B4"))
        rule.onNode(hasClickAction() and hasText("B4")).performClick()
        waitFor("Bể Raceway 4")
        waitFor("Chưa trung hòa Clo")
        tap("SCADA 3D")
        tap("Danh sách trạm")
        tap("Bể Raceway 1")
        tap("Dừng khẩn cấp")
        waitFor("Chạy lại hệ thống")
        tap("Đóng")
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
