/*
 * Checks the repository's JSON backup round trip on the in-memory database from
 * RepositoryTestBase. snapshot captures the records, the category fields and the budgets, and the
 * two snapshots are compared before and after. The first test exports, wipes all content and every
 * category, then imports again. The second shows that a file which is not a backup, or a backup
 * holding an unknown record type, fails to import and leaves the data as it was.
 */
package com.calnovan.ledgerpro.data.repo

import android.net.Uri
import com.calnovan.ledgerpro.util.ROOT_DAILY
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupTest : RepositoryTestBase() {

    /**
     * Categories and budgets are reduced to the listed fields, so the comparison covers exactly
     * these.
     */
    private suspend fun snapshot() = Triple(
        dao.getAllRecordsOnce(),
        dao.getAllCategoriesOnce().map { listOf(it.id, it.name, it.iconKey, it.parentId, it.sortOrder, it.nodeType) },
        dao.getAllBudgetsOnce().map { Triple(it.monthKey, it.categoryId, it.limitAmount) }
    )

    @Test
    fun exportThenImportRestoresRecordsCategoriesAndBudgets() = runTest {
        val mine = repo.addCategory("夜宵", "dining", parentId = ROOT_DAILY)
        expense(18.0, mine, noon(2024, 3, 1))
        income(100.0, 1701, noon(2024, 3, 2))
        repo.setBudget("2024-03", mine, 300.0)
        // A budget stored under category id -1 must come back through export and import like any
        // other budget.
        repo.setBudget("2024-03", -1, 2000.0)
        val before = snapshot()
        val file = File.createTempFile("backup", ".json", context.cacheDir)
        val uri = Uri.fromFile(file)
        // Robolectric's ParcelFileDescriptor cannot close on JDK 17 without --add-opens java.base/java.io.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }

        assertTrue(repo.exportJson(context, uri).isSuccess)
        repo.clearAllContent()
        // Categories are cleared as well, so the import has to recreate them all, including the
        // user's own 夜宵.
        dao.clearCategories()
        assertTrue(repo.importJson(context, uri).isSuccess)

        assertEquals(before, snapshot())
    }

    @Test
    fun importOfANonBackupOrOfARecordWithAnUnknownTypeFailsAndKeepsTheData() = runTest {
        expense(18.0, 1101, noon(2024, 3, 1))
        repo.setBudget("2024-03", 1101, 300.0)
        val before = snapshot()
        val file = File.createTempFile("notes", ".json", context.cacheDir).apply { writeText("""{"notes":["买菜"]}""") }

        assertTrue(repo.importJson(context, Uri.fromFile(file)).isFailure)
        assertEquals(before, snapshot())

        // Starts from a valid payload and swaps every "EXPENSE" for "TRANSFER", so the unknown
        // record type is the only flaw in the file.
        val unknownType = repo.encodePayload(repo.backupPayload()).replace("\"EXPENSE\"", "\"TRANSFER\"")
        file.writeText(unknownType)
        assertTrue(repo.importJson(context, Uri.fromFile(file)).isFailure)
        // Data equal to the earlier snapshot shows the failed import wrote nothing, not even the
        // rows that came before the bad one.
        assertEquals(before, snapshot())
    }
}
