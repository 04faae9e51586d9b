package vn.brareto.algaesmart.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import vn.brareto.algaesmart.ui.theme.OutdoorLightColors
import vn.brareto.algaesmart.ui.theme.ScadaDarkColors

class SettingsJobsTest : JobTestBase() {
    private fun canvas(): Int {
        var p = 0
        scenario!!.onActivity { val v = it.window.decorView; p = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }.getPixel(2, v.height / 2) }
        return p
    }
    private fun titleHeight() = rule.onNodeWithText("AlgaeSmart").fetchSemanticsNode().size.height
    /** Waits out the sign-in snackbar, which covers the lower controls, then opens the More tab. */
    private fun more() { rule.mainClock.advanceTimeBy(5_000); button("Khác").performClick(); waitFor("Tài khoản") }
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, true))
    private fun tapInList(text: String) = scrollTo(text).also { button(text).performClick() }
    private fun poll() = ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS)

    /** The view model factory keeps the first test's Application; each test starts with its own. */

    @Test
    fun themeAndFontChangeTheScreenAndAreKeptAfterANewStart() {
        signedIn()
        more()
        val normal = titleHeight()
        assertEquals(OutdoorLightColors.canvas.toArgb(), canvas())
        rule.onNodeWithContentDescription("Đổi giao diện Sáng / Tối").performClick()
        waitUntil { canvas() == ScadaDarkColors.canvas.toArgb() }
        tapInList("Theo máy")
        waitUntil { canvas() == OutdoorLightColors.canvas.toArgb() }
        tapInList("Cỡ chữ Rất lớn")
        waitUntil { titleHeight() > normal }
        launch()
        waitFor("Quy trình")
        more()
        scrollTo("Cỡ chữ Rất lớn")
        rule.onNode(hasText("Theo máy", true) and isSelected()).assertExists()
        rule.onNode(hasText("Cỡ chữ Rất lớn", true) and isSelected()).assertExists()
        assertTrue(titleHeight() > normal)
    }

    @Test
    fun aDifferentServerAddressSignsALiveSessionOut() {
        signedIn()
        more()
        scrollTo("Lưu địa chỉ máy chủ")
        field("Địa chỉ máy chủ").performTextReplacement("https://trai-khac.example")
        tapInList("Lưu địa chỉ máy chủ")
        waitFor("Mật khẩu")
        rule.onNode(hasSetTextAction() and hasText("https://trai-khac.example")).assertExists()
        assertNull(storage.getToken())
        assertEquals("https://trai-khac.example", storage.serverUrl)
    }

    @Test
    fun refreshAndPollBringServerChangesAndAStoppedServerShowsOffline() {
        signedIn()
        waitUntil { server.dashboard.workflowSteps.any { shown(it.title) } }
        synchronized(server) { server.dashboard = server.dashboard.copy(workflowSteps = server.dashboard.workflowSteps.map { it.copy(title = it.title + " — cập nhật") }) }
        rule.onNodeWithContentDescription("Làm mới dữ liệu").performClick()
        waitFor(" — cập nhật")
        synchronized(server) { server.twin = server.twin.copy(microclimate = server.twin.microclimate.copy(weatherCondition = "Mưa rào")) }
        button("SCADA 3D").performClick()
        waitFor("Vi khí hậu")
        assertFalse(shown("Mưa rào"))
        poll()
        waitFor("Vi khí hậu · Mưa rào")
        server.stop()
        poll()
        waitFor("● Ngoại tuyến")
        server.restart()
    }
}
