package vn.brareto.algaesmart.viewmodel

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.brareto.algaesmart.data.FieldLog

@RunWith(RobolectricTestRunner::class)
class DataFlowTest : VmTestBase() {
    private fun signedIn(): AlgaeSmartViewModel {
        storage.saveSession("t1", user)
        routes["/api/auth/me"] = json(meOk)
        return vm()
    }

    @Test fun refreshErrorShowsOnlyWhenEveryRequestFails() {
        routes["/api/twin/state"] = json("{}")
        val vm = signedIn()
        await { vm.uiState.value.lastUpdatedLabel.isNotEmpty() && !vm.uiState.value.isRefreshing }
        assertTrue(events.none { it is UiEvent.Snackbar && it.isError })
        routes.remove("/api/twin/state")
        vm.refreshAll()
        await { !vm.uiState.value.isRefreshing }
        assertTrue(events.any { it is UiEvent.Snackbar && it.isError })
        assertFalse(vm.uiState.value.isOnline)
    }

    @Test fun keptStepSurvivesAndVanishedStepIsRepicked() {
        val steps = """{"step_id":"s2","category":"DAILY_MONITOR"}"""
        routes["/api/sop/dashboard"] = json("""{"workflow_steps":[{"step_id":"s1"},$steps]}""")
        val vm = signedIn()
        await { vm.uiState.value.selectedStepId == "s2" }
        vm.selectStep("s1")
        vm.refreshAll()
        await { !vm.uiState.value.isRefreshing }
        assertEquals("s1", vm.uiState.value.selectedStepId)
        routes["/api/sop/dashboard"] = json("""{"workflow_steps":[{"step_id":"s3"},$steps]}""")
        vm.refreshAll()
        await { !vm.uiState.value.isRefreshing }
        assertEquals("s2", vm.uiState.value.selectedStepId)
    }

    @Test fun networkFailedStepGoesToQueueAsLogOrStepAction() {
        server.shutdown()
        val vm = vm()
        await { !vm.uiState.value.isCheckingSession }
        for (unit in listOf("Raceway_2", "TR_80L_3")) {
            vm.submitStepAction(buildJsonObject { put("action", "DAILY_LOG"); put("unit_id", unit) }, unit, "Ghi")
            await { vm.uiState.value.offlineQueue.any { it.unitId == unit } }
        }
        assertEquals(listOf("log", "step_action"), vm.uiState.value.offlineQueue.map { it.kind })
        await { storage.loadOfflineQueue().size == 2 }
    }

    @Test fun syncKeepsExactlyTheFailedEntriesWithTheirError() {
        storage.saveOfflineQueue(listOf(entry("l1"), entry("l2"), entry("s1", kind = "step_action"), entry("bad", payload = "{")))
        routes["/api/sop/sync-offline"] = json("""{"synced":1,"errors":[{"index":1,"error":"trùng"}]}""")
        routes["/api/sop/step-action"] = json("""{"ok":false,"error":"từ chối"}""")
        val vm = signedIn()
        await { vm.uiState.value.offlineQueue.size == 4 }
        vm.syncOfflineQueueNow()
        await { !vm.uiState.value.isSubmitting }
        val expected = listOf("s1" to "từ chối", "bad" to "Dữ liệu phiếu bị hỏng định dạng JSON", "l2" to "trùng")
        assertEquals(expected, vm.uiState.value.offlineQueue.map { it.id to it.lastError })
        assertEquals(vm.uiState.value.offlineQueue, storage.loadOfflineQueue())
    }

    @Test fun qrScannedBeforeStepsLoadRoutesOnceTheyDo() {
        val vm = vm()
        await { !vm.uiState.value.isCheckingSession }
        assertFalse(vm.handleScannedQrOrDeepLink("xyz"))
        assertTrue(vm.handleScannedQrOrDeepLink("https://farm.example/station?unit=hpbr_1"))
        assertEquals("HPBR_1", vm.uiState.value.pendingQrUnitId)
        vm.enterDemoMode()
        with(vm.uiState.value) {
            assertNull(pendingQrUnitId)
            assertEquals(MainTab.PROCESS, activeTab)
            assertEquals(selectedStepId, stepEntryRequest!!.step.stepId)
            assertEquals("HPBR_1", stepEntryRequest.unitItem?.unitId)
            assertEquals("HPBR_1", stepEntryRequest.preselectedUnitId)
        }
    }

    @Test fun localExportQuotesEscapesAndSerializes() {
        val vm = vm()
        val log = FieldLog(unitId = "Raceway_1", lotCode = "L<1>", notes = "a \"b\", c & d", od680 = 0.5, loggedAt = "2024-01-02T03:04")
        val csv = vm.exportLogsLocally("csv", listOf(log))
        assertEquals("text/csv", csv.mimeType)
        val lines = csv.file.readText().lines()
        assertEquals("\uFEFFThời gian,Bể/Trụ,Bước,Mã lô,Nguồn gốc,Tiêu đề,OD680,pH tay,Người thực hiện,Ghi chú", lines[0])
        assertTrue(lines[1].startsWith("\"2024-01-02T03:04\",") && lines[1].endsWith(",\"0.5\",\"\",\"\",\"a \"\"b\"\", c & d\""))
        val html = vm.exportLogsLocally("Report", listOf(log)).file.readText()
        assertTrue(html.contains("<td>L&lt;1&gt;</td>") && html.contains("<td>a &quot;b&quot;, c &amp; d</td>"))
        val json = vm.exportLogsLocally("JSON", listOf(log)).file.readText()
        assertEquals(listOf(log), vm.api.json.decodeFromString<List<FieldLog>>(json))
    }
}
