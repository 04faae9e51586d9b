/*
 * Runs the SCADA job. A tap on the 3D canvas selects VPBR_1, the control sheet sends a CO₂ set
 * point and an emergency stop that the server applies, and one of two alerts is acknowledged. A
 * second account then signs in and finds the stop and send controls disabled. unit reads a twin
 * unit from the server under its lock, and scadaList opens the station list and waits for every
 * unit's name.
 */
package vn.brareto.algaesmart.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1400dp")
class ScadaJobTest : JobTestBase() {
    /**
     * getValue throws if the server has no unit with that id.
     */
    private fun unit(id: String) = synchronized(server) { server.twin.units.getValue(id) }

    private fun scadaList() {
        tap("SCADA 3D")
        tap("Danh sách trạm")
        waitUntil { server.twin.units.values.all { shown(it.name) } }
    }

    @Test
    fun scadaShowsTheTwinsUnitsCommandsReachTheServerAndAnAlertIsAcknowledged() {
        signedIn()
        scadaList()
        tap("Mô hình 3D")
        tap("Native 3D")
        waitFor(unit("Raceway_1").name)
        // the canvas: the box under the hint, 310 dp high, 24 dp in from each side; VPBR_1 stands at 77 % × 31 %
        val hintTop = rule.onNodeWithText("Chạm trạm", substring = true).fetchSemanticsNode().boundsInRoot.top
        // a drawing of the screen draws the canvas, which lays out its units' hit boxes
        scenario!!.onActivity { a -> a.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) } }
        rule.onRoot().performTouchInput {
            // On a 400 dp root this taps x = 24 + 0.77 × 352 ≈ 295 dp and y = hint top − 12 dp +
            // 96.1 dp − 10 px.
            click(Offset(24.dp.toPx() + 0.77f * (width - 48.dp.toPx()), hintTop - 12.dp.toPx() + 0.31f * 310.dp.toPx() - 10f))
        }
        waitFor(unit("VPBR_1").name)
        tap("Điều khiển")
        waitFor("Van CO₂ (%)")
        // the sheet's set points (primary, CO₂, chiller) are the sliders without steps; the shade slider has 9
        rule.onAllNodes(SemanticsMatcher("set point") { it.config.getOrNull(ProgressBarRangeInfo)?.steps == 0 })[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        // The second Gửi button sends that set point; the server's CO₂ value reaching 40 shows it
        // arrived.
        rule.onAllNodes(hasText("Gửi"))[1].performClick()
        waitUntil { unit("VPBR_1").actuators.co2Percent == 40 }
        tap("Dừng khẩn cấp")
        waitUntil { unit("VPBR_1").stopped && shown("Chạy lại hệ thống") }
        tap("Đóng")
        // The tab shows two alerts, and acknowledging the first must leave exactly one
        // acknowledged on the server.
        tap("Cảnh báo (2)")
        rule.onAllNodes(hasText("Xác nhận"))[0].performClick()
        waitUntil { server.twin.alerts.count { it.acknowledged == 1 } == 1 && shown("Đã xác nhận") }

        storage.clearSession()
        signIn("quansat@algaefarm.example", "quansat2026")
        waitFor("Quy trình")
        scadaList()
        tap(unit("Raceway_2").name)
        waitFor("chỉ có quyền xem")
        // For this account, the stop button and every send button must be disabled.
        button("Dừng khẩn cấp").assertIsNotEnabled()
        rule.onAllNodes(hasText("Gửi")).assertAll(isNotEnabled())
    }
}
