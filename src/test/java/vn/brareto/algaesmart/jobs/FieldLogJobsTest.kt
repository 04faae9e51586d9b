/*
 * Runs field-log jobs through the UI against the local server: a step entry, a quick daily batch
 * for two units, and an offline entry that is queued, synced and then deleted. reach scrolls the
 * first scrollable list to a node. recordB6 opens the step entry, fills OD680, pH and note, and
 * saves. Each test checks the result in the logbook tab, or in the server's and the storage's
 * state.
 */
package vn.brareto.algaesmart.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class FieldLogJobsTest : JobTestBase() {

    private fun tab(label: String) = rule.onNode(hasClickAction() and hasText(label)).performClick()

    /** Scrolls the screen's list until a node matches (waiting for it to arrive); lets a snackbar over it go. */
    private fun reach(m: SemanticsMatcher) {
        // Retries until a list exists and holds a matching node; the first node with a
        // scroll-to-node action is the one scrolled.
        waitUntil { runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(m) }.isSuccess }
        rule.mainClock.advanceTimeBy(5000)
    }

    private fun see(text: String) = reach(hasText(text, substring = true))

    private fun recordB6(od: String, ph: String = "", note: String = "") {
        reach(hasText("Nhập liệu B6"))
        // The label can match more than one node, so the first clickable one is tapped.
        rule.onAllNodes(hasClickAction() and hasText("Nhập liệu B6"))[0].performClick()
        waitFor("Lưu ghi nhận")
        // Replacing the text with the empty default clears the field.
        field("OD680").performTextReplacement(od)
        field("pH tay").performTextReplacement(ph)
        field("Ghi chú").performTextReplacement(note)
        button("Lưu ghi nhận").performScrollTo().performClick()
    }

    @Test
    fun stepEntryRecordsALogWithOdAndPhThatTheLogbookShows() {
        signedIn()
        recordB6("1.37", "7.71", "Ca sáng B6")
        waitUntil { !shown("Lưu ghi nhận") }
        tab("Nhật ký")
        see("Ca sáng B6")
        waitFor("OD 1.37")
        waitFor("pH 7.71")
        // The all-filter count reaches 4 after this one entry, and 5 after the two-unit batch in
        // the next test.
        waitFor("Tất cả (4)")
    }

    @Test
    fun quickDailyBatchForTwoUnitsBecomesTwoLogs() {
        signedIn()
        button("Nhập nhanh hằng ngày").performClick()
        waitFor("Lưu nhập nhanh")
        // Each row's fields are told apart by content descriptions that end with the unit's label.
        listOf("Bể Raceway 1 (4 m³)" to "1.41", "Bể Raceway 2 (4 m³)" to "1.52").forEach { (unit, od) ->
            rule.onNode(hasSetTextAction() and hasContentDescription("OD680 $unit")).performTextReplacement(od)
            rule.onNode(hasSetTextAction() and hasContentDescription("pH tay $unit")).performTextReplacement("7.6")
        }
        button("Lưu nhập nhanh").performScrollTo().performClick()
        waitUntil { !shown("Lưu nhập nhanh") }
        tab("Nhật ký")
        waitFor("Tất cả (5)")
        see("Nhập nhanh hằng ngày — Bể Raceway 1")
        see("OD 1.41")
        see("Nhập nhanh hằng ngày — Bể Raceway 2")
        see("OD 1.52")
    }

    @Test
    fun offlineStepIsQueuedSyncedWhenTheServerIsBackAndADeletedEntryLeaves() {
        signedIn()
        server.stop()
        recordB6("1.29")
        see("Chờ đồng bộ (1 phiếu)")
        server.restart()
        rule.onNode(hasClickAction() and hasText("Đồng bộ")).performClick()
        // The server's logs are read under its lock, and the wait ends only once the queued entry
        // with OD 1.29 has arrived there.
        waitUntil { !shown("Chờ đồng bộ") && synchronized(server) { server.dashboard.fieldLogs.any { it.od680 == 1.29 } } }
        server.stop()
        recordB6("1.33")
        see("Chờ đồng bộ (1 phiếu)")
        tab("Nhật ký")
        reach(hasContentDescription("Xóa phiếu", substring = true))
        rule.onNode(hasContentDescription("Xóa phiếu", substring = true)).performClick()
        // Deleting the second queued entry must clear both the pending banner and the saved
        // offline queue.
        waitUntil { !shown("Chờ đồng bộ") && storage.loadOfflineQueue().isEmpty() }
    }
}
