/*
 * Opens the app through a station link and checks that the step entry starts on that link's unit.
 * It then types an unknown code in the QR tab and waits for its error message.
 */
package vn.brareto.algaesmart.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import vn.brareto.algaesmart.MainActivity

class QrJobTest : JobTestBase() {

    @Test
    fun aStationLinkOpensItsStepEntryAndAnUnknownCodeShowsItsMessage() {
        signedIn()
        // The running activity is closed so that the next launch starts from the VIEW intent.
        scenario?.close()
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://farm.example/station?unit=Raceway_3"), app, MainActivity::class.java))
        waitFor("Lưu ghi nhận")
        // The link's unit query names Raceway_3, so the unit with that friendly name must be the
        // selected one.
        rule.onNode(isSelected() and hasText("Bể Raceway 3", substring = true)).assertExists()
        rule.onNodeWithContentDescription("Đóng phiếu ghi nhận").performClick()
        waitUntil { !shown("Lưu ghi nhận") }
        rule.onNode(hasClickAction() and hasText("QR")).performClick()
        // TANK_99 names no known station.
        field("Mã QR / liên kết trạm").performTextReplacement("TANK_99")
        button("Xác nhận mã").performClick()
        waitFor("Mã QR không thuộc trạm nào của trại.")
    }
}
