/*
 * Runs record jobs on a tall 400×1400 dp screen. They cover the genealogy list with its filters
 * and lineage view, the logbook's filters and export sheet with a shared CSV and a demo-mode JSON,
 * and the More tab's stock and CIP lists. previewRows reads the export sheet's row count.
 * sharedFile waits for the share intent and finds the exported file by its FileProvider URI.
 * Server lists are read under the server's lock.
 */
package vn.brareto.algaesmart.jobs

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import vn.brareto.algaesmart.data.DemoDataProvider
import vn.brareto.algaesmart.data.MesDomainRules

@Config(qualifiers = "w400dp-h1400dp")
class RecordsJobsTest : JobTestBase() {
    private fun logs() = synchronized(server) { server.dashboard.fieldLogs }

    private fun sheetTexts() = rule.onNodeWithText("Khoảng thời gian").onParent().onChildren()

    /** The number under "Dòng khớp" in the export sheet's preview, or null before the preview. */
    private fun previewRows(): String? {
        // Each child of the sheet maps to its first text, or to null for a node without text.
        val texts = sheetTexts().fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
        // For texts ["Dòng khớp", "12"] this gives "12". Without the label, indexOf returns -1,
        // which would pick the first text, so takeIf returns null instead.
        return texts.getOrNull(texts.indexOf("Dòng khớp") + 1)?.takeIf { "Dòng khớp" in texts }
    }

    /** The export sheet's share: a chooser around ACTION_SEND whose stream is the FileProvider's URI of a file in cache/exports. */
    private fun sharedFile(): File {
        var chooser: Intent? = null
        // the share waits in the event queue behind earlier snackbars, whose time has to pass
        waitUntil { rule.mainClock.advanceTimeBy(5_000); shadowOf(app).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is the one in cache/exports whose FileProvider URI, under
        // packageName.fileprovider, equals the stream. single fails if no file or more than one
        // file matches.
        val file = File(app.cacheDir, "exports").listFiles()!!.single { FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", it) == uri }
        assertEquals("content", uri.scheme)
        return file
    }

    @Test
    fun genealogyFiltersOpensALotsLineageItsParentAndTheExportSheetForIt() {
        signedIn()
        tap("Nguồn gốc")
        // Every lot on the server must be listed before any filter is applied.
        waitUntil { server.lots.all { shown(it.lotCode) } }
        tap("RW 4m³ (")
        // The tier chip hides LP-80L-01 but keeps CYC-RW1-2612; the search below then leaves
        // CYC-RW3-2612 and drops CYC-RW1-2612.
        waitUntil { !shown("LP-80L-01") && shown("CYC-RW1-2612") }
        rule.onNode(hasSetTextAction()).performTextReplacement("BSR")
        waitUntil { !shown("CYC-RW1-2612") && shown("CYC-RW3-2612") }
        tap("Xem phả hệ")
        waitFor("CYC-RW3-2612 (ĐANG XEM)")
        tap("CYC-HP1-2612 · ")
        waitFor("CYC-HP1-2612 (ĐANG XEM)")
        tap("Xuất Hồ sơ Truy xuất lô CYC-HP1-2612")
        // The export opens the log export sheet, closes the lineage view, and puts the lot code in
        // a text field.
        waitUntil { shown("Xuất Dữ liệu Nhật ký") && !shown("(ĐANG XEM)") }
        rule.onNode(hasSetTextAction() and hasText("CYC-HP1-2612")).assertExists()
    }

    @Test
    fun logbookFiltersTheExportPreviewCountsAndExportingSharesTheFileAlsoInDemo() {
        signedIn()
        tap("Nhật ký")
        waitUntil { logs().all { shown(it.title) } }
        tap(MesDomainRules.friendlyStationName("Raceway_4"))
        // A log's title must be shown exactly when its unit is Raceway_4.
        waitUntil { logs().all { shown(it.title) == (it.unitId == "Raceway_4") } }
        tap("Tất cả")
        rule.onNode(hasSetTextAction()).performTextReplacement("80L")
        waitUntil { logs().all { shown(it.title) == (it.unitId == "TR_80L_1") } }
        rule.onNode(hasSetTextAction()).performTextReplacement("")

        tap("Xuất File Excel")
        waitUntil { previewRows() == logs().size.toString() }
        val lot = logs().first().lotCode
        // The lot filter matches a log by its own lot or its source lot, so both are counted.
        val rows = logs().count { it.lotCode == lot || it.sourceLotCode == lot }
        // The third text field of the sheet is the lot filter.
        sheetTexts().filter(hasSetTextAction())[2].performTextReplacement(lot)
        // Idles the main looper for 400 ms on each pass, so work posted with a delay runs before
        // the preview is read again.
        waitUntil { ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); previewRows() == rows.toString() }
        tap("CSV")
        val csv = sharedFile().readLines()
        // The CSV has one header line plus one line per matching log.
        assertEquals(rows + 1, csv.size)
        assertTrue(csv.drop(1).all { lot in it })

        // With no session, a new launch offers demo mode, whose export uses DemoDataProvider's
        // logs and a fixed file name.
        storage.clearSession()
        launch()
        tap("Vào Chế độ Xem trước")
        waitFor("Xem trước Demo")
        tap("Nhật ký")
        tap("Xuất File Excel")
        waitUntil { previewRows() == DemoDataProvider.demoDashboard.fieldLogs.size.toString() }
        tap("JSON")
        val json = sharedFile()
        assertEquals("AlgaeSmart_NhatKy_CucBo.json", json.name)
        // Each demo log writes one "unit_id" key.
        assertEquals(DemoDataProvider.demoDashboard.fieldLogs.size, Regex("\"unit_id\"").findAll(json.readText()).count())
    }

    @Test
    fun moreTabAdjustsStockAsTheServerComputesItAndListsTheCipRecords() {
        signedIn()
        tap("Khác")
        // The first and last items are captured before the taps, so their quantities can be
        // compared with the server's new ones.
        val (up, down) = synchronized(server) { server.inventory.first() to server.inventory.last() }
        waitFor("Tồn kho vật tư (${server.inventory.size})")
        rule.onNodeWithContentDescription("Tăng tồn kho ${up.name}").performClick()
        waitUntil { server.inventory.first().stockQty == up.stockQty + 1 }
        rule.onNodeWithContentDescription("Giảm tồn kho ${down.name}").performClick()
        waitUntil { server.inventory.last().stockQty == down.stockQty - 1 }
        synchronized(server) { server.inventory }.forEach { i ->
            waitFor("Tồn: ${MesDomainRules.formatDecimal(i.stockQty, 1)} ${i.unit}")
            waitFor("Còn ~${MesDomainRules.formatDecimal(i.daysRemaining, 0)} ngày")
        }
        // The first item's old stock text is gone, so the screen shows the server's new quantity.
        assertFalse(shown("Tồn: ${MesDomainRules.formatDecimal(up.stockQty, 1)} ${up.unit}"))
        waitFor("Nhật ký Vệ sinh CIP & Clo dư (${server.cipLogs.size})")
        server.cipLogs.forEach { waitFor(it.reason) }
    }
}
