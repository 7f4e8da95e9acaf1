/*
 * Runs `LedgerViewModel`'s account and cloud calls against `account`, whose `baseUrl` each call
 * targets and whose `codeFor`, `snapshotFor` and `activations` let a test read what the server
 * side holds. Every test builds a view model through `newViewModel()`, records spending with
 * `spend` and signs in with `signIn`. `signIn` must finish before any upload, download, sync or
 * cloud deletion is called. Cloud-wide results are checked through the stored snapshot text and
 * its `updatedAt` value. Session and mode changes are checked by polling the view model's state
 * with `await`.
 */
package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.data.auth.AuthClient
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.StorageMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudViewModelTest : ViewModelTestBase() {
    private val email = "me@example.com"

    /**
     * Saves one expense in category 1101 at the current time with an empty note, blocking until
     * `saveRecord` returns; the Result is not checked here.
     */
    private fun LedgerViewModel.spend(amount: String) = runBlocking {
        saveRecord(context, null, RecordType.EXPENSE, amount, 1101, "", System.currentTimeMillis(), null)
    }

    /**
     * Requests a code for `email`, then logs in with the code `account` holds for that address;
     * `!!` fails the test if no code was issued. Returns the login message so callers can tell a
     * first upload from a restore.
     */
    private fun LedgerViewModel.signIn(): String {
        runBlocking { sendEmailCode(account.baseUrl, email).getOrThrow() }
        val message = runBlocking { loginWithEmailCode(context, account.baseUrl, email, account.codeFor(email)!!) }.getOrThrow()
        // Login reports success before the session, the cloud mode and auto-sync are all in place,
        // so later steps wait for all three.
        await { accountSession.value != null && storageMode.value == StorageMode.CLOUD && autoSyncEnabled.value }
        return message
    }

    @Test
    fun signInRefusesABadCodeThenUploadsWhenTheCloudIsEmpty() {
        val vm = newViewModel()
        vm.spend("25")
        // Five digits are refused before any login takes place, so the later `signIn` still
        // succeeds with the real code.
        val refused = runBlocking { vm.loginWithEmailCode(context, account.baseUrl, email, "12345") }
        assertEquals("请输入 6 位数字验证码", refused.exceptionOrNull()?.message)
        assertEquals("登录成功，已切换到云端并完成首次同步", vm.signIn())
        // With no earlier cloud copy, sign-in uploads the local ledger, so the snapshot carries
        // the 25 spent before login.
        assertTrue(account.snapshotFor(email)!!.contains("\"amount\":25.0"))
    }

    @Test
    fun signInRestoresTheCloudCopyWhenItHasData() {
        val vm = newViewModel()
        vm.spend("88")
        vm.signIn()
        // Logging out returns to LOCAL mode, and the local records are then cleared, so the 88
        // that comes back can only come from the cloud copy.
        runBlocking { vm.logoutAccount() }
        await { vm.accountSession.value == null && vm.storageMode.value == StorageMode.LOCAL }
        assertTrue(runBlocking { vm.clearAllLocalContent() }.isSuccess)
        assertEquals("登录成功，已切换到云端并恢复已有账本", vm.signIn())
        assertEquals(listOf(88.0), runBlocking { ledger.getRecentRecordItems(5) }.map { it.amount })
    }

    @Test
    fun uploadRestoreAndCloudDeletion() {
        val vm = newViewModel()
        vm.signIn()
        vm.spend("40")
        assertEquals("云端同步成功", runBlocking { vm.uploadCloudSnapshot(context) }.getOrThrow())
        // Records are cleared straight through the DAO, so the download is the only way the 40 can
        // come back.
        runBlocking { db.ledgerDao().clearRecords() }
        val restored = runBlocking { vm.downloadCloudSnapshot(context) }.getOrThrow()
        assertTrue(restored, restored.startsWith("已恢复云端账本，共恢复 1 笔账单"))
        assertEquals(listOf(40.0), runBlocking { ledger.getRecentRecordItems(5) }.map { it.amount })
        // Deleting the cloud data removes the snapshot and also ends the session, so a later
        // upload fails for want of a session.
        assertTrue(runBlocking { vm.clearCloudAccountData() }.isSuccess)
        assertNull(account.snapshotFor(email))
        await { vm.accountSession.value == null && vm.storageMode.value == StorageMode.LOCAL }
        assertTrue(runBlocking { vm.uploadCloudSnapshot(context) }.isFailure)
    }

    @Test
    fun autoSyncSkipsAnUnchangedSnapshot() {
        val vm = newViewModel()
        vm.signIn()
        val token = vm.accountSession.value!!.accessToken
        // Reads the snapshot's `updatedAt` with a separate `AuthClient` and the session token, so
        // the view model's own state does not affect the check.
        fun updatedAt() = runBlocking { AuthClient().getSnapshotMeta(account.baseUrl, token) }.getOrThrow().updatedAt
        val first = updatedAt()
        // Nothing has changed since sign-in, so this sync must leave `updatedAt` as it was.
        runBlocking { vm.syncSnapshotIfNeeded(context) }
        assertEquals(first, updatedAt())
        vm.spend("19")
        // No sync is called here: the new expense alone must make auto-sync upload a snapshot with
        // a new `updatedAt`.
        await { updatedAt() != first }
        assertTrue(account.snapshotFor(email)!!.contains("\"amount\":19.0"))
    }

    @Test
    fun updateCheckReadsTheLatestVersion() {
        val vm = newViewModel()
        val info = runBlocking { vm.checkAppUpdate() }.getOrThrow()
        assertEquals("1.0.5", info.latestVersionName)
        assertEquals(info, vm.appUpdateInfo.value)
    }

    @Test
    fun activationIsReportedOncePerVersion() {
        val vm = newViewModel()
        runBlocking {
            // The second call in the same version must not add a report, so exactly one
            // activation, with versionCode 1, is expected.
            vm.trackAppActivation(context)
            vm.trackAppActivation(context)
        }
        assertEquals(listOf(1), account.activations().map { it.versionCode })
    }
}
