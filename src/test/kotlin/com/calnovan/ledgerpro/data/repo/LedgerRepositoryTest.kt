/*
 * Checks record storage and reading through the repository and the DAO. It covers insert, update
 * and delete, and paged and recent lists that are sorted newest first with category names joined
 * in. It also covers range summaries and a chat history that each save replaces. Records are
 * inserted out of date order, which shows the order comes from dateMillis and not from insertion.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.paging.PagingSource
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.model.MonthlySummary
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.SmartChatEntry
import com.calnovan.ledgerpro.util.monthRange
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LedgerRepositoryTest : RepositoryTestBase() {

    @Test
    fun insertUpdateAndDeleteRecord() = runTest {
        val id = repo.insertRecord(
            RecordEntity(type = RecordType.EXPENSE, amount = 12.5, categoryId = 1101, note = "午饭", dateMillis = noon(2024, 3, 10))
        )
        val saved = repo.getRecord(id)!!
        assertEquals(12.5, saved.amount, 0.0)

        repo.updateRecord(saved.copy(amount = 20.0, note = "晚饭"))
        // Only the updated row is present, so an update replaces the row in place instead of
        // adding a new one.
        assertEquals(listOf(saved.copy(amount = 20.0, note = "晚饭")), dao.getAllRecordsOnce())

        repo.deleteRecord(id)
        assertNull(repo.getRecord(id))
    }

    @Test
    fun pagingListsNewestFirst() = runTest {
        val oldest = expense(1.0, 1101, noon(2024, 1, 1))
        val newest = income(3.0, 1701, noon(2024, 3, 1))
        val middle = expense(2.0, 1102, noon(2024, 2, 1))

        val source = dao.pagingRecords()
        // A Refresh with a null key and a load size of 2 gives the first page; its nextKey then
        // feeds the Append load.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(newest, middle), first.data.map { it.id })
        // The names come from each record's category: 1701 is 工资 and 1102 is 交通.
        assertEquals(listOf("工资", "交通"), first.data.map { it.categoryName })

        val next = source.load(PagingSource.LoadParams.Append(first.nextKey!!, 2, false)) as PagingSource.LoadResult.Page
        // The second page holds only the one remaining record.
        assertEquals(listOf(oldest), next.data.map { it.id })
    }

    @Test
    fun recentItemsAreTheNewestUpToTheLimit() = runTest {
        expense(1.0, 1101, noon(2024, 1, 1))
        val b = expense(2.0, 1101, noon(2024, 2, 1))
        val c = expense(3.0, 1101, noon(2024, 3, 1))

        assertEquals(listOf(c, b), repo.getRecentRecordItems(2).map { it.id })
    }

    @Test
    fun summarySumsIncomeAndExpenseInsideTheRangeOnly() = runTest {
        val range = monthRange(LocalDate.of(2024, 3, 15))
        income(1000.0, 1701, range.start)
        expense(30.0, 1101, range.end)
        expense(20.0, 1102, noon(2024, 3, 15))
        // range.start and range.end both count as inside the range, while one millisecond before
        // or after falls outside. That gives 1000 income and 30 + 20 = 50 expense.
        expense(500.0, 1101, range.start - 1)
        income(700.0, 1701, range.end + 1)

        assertEquals(MonthlySummary(1000.0, 50.0), repo.getSummary(range))
        assertEquals(MonthlySummary(1000.0, 50.0), repo.observeMonthlySummary(range).first())
        // A month with no records sums to zero rather than to null.
        assertEquals(MonthlySummary(0.0, 0.0), repo.getSummary(monthRange(LocalDate.of(2023, 1, 1))))
    }

    @Test
    fun savingChatHistoryReplacesItAndReadsInIdOrder() = runTest {
        repo.saveSmartChatHistory(listOf(SmartChatEntry(1, "user", "a"), SmartChatEntry(2, "assistant", "b"), SmartChatEntry(3, "user", "c")))
        // The second save removes all three earlier entries. The result is read in id order, 4
        // before 9, not in the order it was saved.
        repo.saveSmartChatHistory(listOf(SmartChatEntry(9, "assistant", "后"), SmartChatEntry(4, "user", "先")))

        assertEquals(
            listOf(SmartChatEntry(4, "user", "先"), SmartChatEntry(9, "assistant", "后")),
            repo.getSmartChatHistoryOnce()
        )
    }
}
