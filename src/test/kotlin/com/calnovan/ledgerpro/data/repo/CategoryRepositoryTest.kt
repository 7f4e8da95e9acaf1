/*
 * Checks the repository's category rules on top of the seeded defaults. Re-seeding restores only
 * the defaults that are missing and never overwrites edits. New categories take the next sort
 * order among their siblings. Deletion is refused while records or child categories depend on the
 * category. Resetting to defaults moves records off user-added items.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.util.ROOT_DAILY
import com.calnovan.ledgerpro.util.ROOT_EDUCATION
import com.calnovan.ledgerpro.util.defaultCategories
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryRepositoryTest : RepositoryTestBase() {

    @Test
    fun defaultsAreInsertedOnceAndOnlyMissingOnesComeBack() = runTest {
        // The base class has already seeded the defaults, so the table must equal them exactly.
        assertEquals(defaultCategories(), dao.getAllCategoriesOnce().sortedBy { it.id })
        dao.updateCategory(category(1101)!!.copy(name = "早餐"))
        dao.deleteCategory(category(1804)!!)

        // This restores the deleted 1804 but leaves 1101's edited name as it is.
        repo.ensureDefaultCategories()

        assertEquals(defaultCategories().size, dao.categoryCount())
        assertEquals("早餐", category(1101)!!.name)
        assertNotNull(category(1804))
    }

    @Test
    fun addCategoryTakesTheNextSortOrderAmongSiblings() = runTest {
        val item = repo.addCategory("夜宵", "dining", parentId = ROOT_DAILY)
        val group = repo.addCategory("副业", "bonus", nodeType = "GROUP")

        // Sort orders are counted among siblings only, so the new item under ROOT_DAILY gets 6 and
        // the new top-level group gets 9.
        assertEquals(6, category(item)!!.sortOrder)
        assertEquals(9, category(group)!!.sortOrder)
    }

    @Test
    fun deleteIsRefusedWhileRecordsOrChildrenUseTheCategory() = runTest {
        val id = repo.addCategory("夜宵", "dining", parentId = ROOT_DAILY)
        val record = expense(10.0, id)

        assertTrue(repo.deleteCategory(category(id)!!).isFailure)
        // ROOT_EDUCATION has child items, so deleting it fails too.
        assertTrue(repo.deleteCategory(category(ROOT_EDUCATION)!!).isFailure)
        assertNotNull(category(id))
        assertNotNull(category(ROOT_EDUCATION))

        // Once its only record is gone, the item can be deleted.
        repo.deleteRecord(record)
        assertTrue(repo.deleteCategory(category(id)!!).isSuccess)
        assertNull(category(id))
    }

    @Test
    fun resetMovesRecordsOfUserItemsToMiscAndRestoresDefaults() = runTest {
        val mine = repo.addCategory("夜宵", "dining", parentId = ROOT_DAILY)
        repo.addCategory("副业", "bonus", nodeType = "GROUP")
        val onMine = expense(10.0, mine)
        val onDefault = expense(5.0, 1102)
        dao.updateCategory(category(1101)!!.copy(name = "早餐"))

        assertTrue(repo.resetCategoriesToDefaults().isSuccess)

        // A record on a user-added item moves to 1804, while a record on a default item keeps its
        // category.
        assertEquals(1804L, repo.getRecord(onMine)!!.categoryId)
        assertEquals(1102L, repo.getRecord(onDefault)!!.categoryId)
        // Renamed defaults are reset as well, and the user-added categories are removed.
        assertEquals(defaultCategories(), dao.getAllCategoriesOnce().sortedBy { it.id })
    }
}
