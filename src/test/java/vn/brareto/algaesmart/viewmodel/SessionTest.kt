package vn.brareto.algaesmart.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.brareto.algaesmart.data.InventoryItem
import vn.brareto.algaesmart.data.OfflineSnapshotCache

@RunWith(RobolectricTestRunner::class)
class SessionTest : VmTestBase() {
    @Test fun badAddressAndBlankFieldsStopBeforeAnyRequest() {
        val vm = vm()
        await { !vm.uiState.value.isCheckingSession }
        vm.login("a@farm.example", "pw", "http://mes.example")
        assertTrue(vm.uiState.value.loginError!!.startsWith("BẢO MẬT"))
        vm.login(" ", "", server.url("/").toString())
        assertEquals("Vui lòng nhập Email / Tên đăng nhập và Mật khẩu MesHub.example.", vm.uiState.value.loginError)
        assertEquals(0, server.requestCount)
    }

    @Test fun successSavesSessionAndKeepsOnlyThisUsersQueue() {
        storage.saveOfflineQueue(listOf(entry("1", user.email), entry("2"), entry("3", "b@farm.example")))
        routes["/api/auth/login"] = json("""{"ok":true,"token":"t1","user":{"email":"a@farm.example"}}""")
        val vm = vm()
        vm.login("a@farm.example", "pw", server.url("/").toString())
        await { vm.uiState.value.isAuthenticated }
        assertEquals("t1", storage.getToken())
        assertEquals(listOf("1", "2"), vm.uiState.value.offlineQueue.map { it.id })
    }

    @Test fun restoreOfflineShowsOnlyOwnSnapshot() {
        storage.saveSession("t1", user)
        storage.saveOfflineSnapshot(OfflineSnapshotCache(inventory = listOf(InventoryItem(id = 7)), savedAt = "08:00", ownerEmail = user.email))
        server.shutdown()
        val own = vm()
        await { !own.uiState.value.isOnline }
        with(own.uiState.value) {
            assertTrue(isAuthenticated && isUsingCachedSnapshot)
            assertEquals(7, inventory.single().id)
            assertEquals("08:00", lastUpdatedLabel)
        }
        storage.saveOfflineSnapshot(OfflineSnapshotCache(inventory = listOf(InventoryItem(id = 8)), ownerEmail = "b@farm.example"))
        val other = vm()
        await { !other.uiState.value.isOnline }
        assertFalse(other.uiState.value.isUsingCachedSnapshot)
        assertTrue(other.uiState.value.inventory.isEmpty())
    }
}
