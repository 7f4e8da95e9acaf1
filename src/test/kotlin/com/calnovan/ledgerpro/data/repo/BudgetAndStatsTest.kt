/*
 * Checks budget overviews, per-category expense totals and the six-month trend on the seeded
 * default categories. Each test creates records with expense and income, dated either now or at
 * noon on fixed days, then compares the totals. Items 1101 and 1102 add up into their group
 * ROOT_DAILY, while 1601 counts toward group 1006. Income never counts against any budget.
 */
package com.calnovan.ledgerpro.data.repo

import com.calnovan.ledgerpro.model.TrendPoint
import com.calnovan.ledgerpro.util.ROOT_DAILY
import com.calnovan.ledgerpro.util.TOTAL_BUDGET_CATEGORY_ID
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.monthRange
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BudgetAndStatsTest : RepositoryTestBase() {
    /**
     * The no-argument key is the month that undated records fall into, which the tests rely on.
     */
    private val month = monthKey()

    @Test
    fun monthTotalBudgetGivesTheRemainder() = runTest {
        repo.setBudget(month, TOTAL_BUDGET_CATEGORY_ID, 1000.0)
        expense(300.0, 1101)
        income(5000.0, 1701)

        val overview = repo.getBudgetOverview()
        assertEquals(1000.0, overview.totalBudget!!, 0.0)
        // The 1000 total budget minus the 300 spent gives 700; the 5000 income is left out.
        assertEquals(700.0, overview.totalRemain!!, 1e-9)
        // The total budget is kept out of the per-category list.
        assertTrue(overview.categoryBudgets.isEmpty())
    }

    @Test
    fun itemBudgetUsesItsOwnExpenseAndGroupBudgetSumsItsItems() = runTest {
        repo.setBudget(month, 1101, 200.0)
        repo.setBudget(month, ROOT_DAILY, 500.0)
        expense(50.0, 1101)
        expense(30.0, 1102)
        expense(99.0, 1601)
        expense(7.0, 1101, noon(LocalDate.now().minusMonths(1)))

        val used = repo.getBudgetOverview().categoryBudgets.map { it.categoryId to it.usedAmount }
        // The group budget uses 50 + 30 = 80 from its items, while item 1101 uses only its own 50.
        // The 99 on 1601 and last month's 7 are both excluded. The expected order puts the group
        // first.
        assertEquals(listOf(ROOT_DAILY to 80.0, 1101L to 50.0), used)
    }

    @Test
    fun overviewOfAnotherMonthComparesThatMonthsBudgetsWithThatMonthsSpending() = runTest {
        val lastMonth = LocalDate.now().minusMonths(1)
        val key = monthKey(noon(lastMonth))
        repo.setBudget(key, TOTAL_BUDGET_CATEGORY_ID, 1000.0)
        repo.setBudget(key, 1101, 200.0)
        expense(40.0, 1101, noon(lastMonth))
        expense(300.0, 1101)

        val overview = repo.getBudgetOverview(key)
        // Only last month's 40 counts against that month's 1000, giving 960; this month's 300 is
        // ignored.
        assertEquals(960.0, overview.totalRemain!!, 1e-9)
        assertEquals(listOf(40.0), overview.categoryBudgets.map { it.usedAmount })
    }

    @Test
    fun setBudgetReplacesAndANonPositiveAmountRemoves() = runTest {
        repo.setBudget(month, 1101, 200.0)
        repo.setBudget(month, 1101, 300.0)
        repo.setBudget(month, TOTAL_BUDGET_CATEGORY_ID, 1000.0)
        assertEquals(listOf(300.0), repo.getBudgetOverview().categoryBudgets.map { it.limitAmount })

        repo.setBudget(month, 1101, 0.0)
        // A zero amount and a negative amount both remove the budget rather than store it.
        repo.setBudget(month, TOTAL_BUDGET_CATEGORY_ID, -1.0)
        val overview = repo.getBudgetOverview()
        assertTrue(overview.categoryBudgets.isEmpty())
        assertNull(overview.totalBudget)
    }

    @Test
    fun categoryExpenseGivesGroupTotalsWithTheirItems() = runTest {
        expense(50.0, 1101, noon(2024, 5, 3))
        expense(30.0, 1102, noon(2024, 5, 4))
        expense(60.0, 1601, noon(2024, 5, 5))
        income(5000.0, 1701, noon(2024, 5, 6))
        // The 999 on April 20 falls outside the May range and is excluded.
        expense(999.0, 1501, noon(2024, 4, 20))

        val ratios = repo.categoryExpense(monthRange(LocalDate.of(2024, 5, 15)))

        assertEquals(listOf(ROOT_DAILY to 80.0, 1006L to 60.0), ratios.map { it.categoryId to it.amount })
        // The first group's childItems split its 80 into 50 and 30.
        assertEquals(listOf(1101L to 50.0, 1102L to 30.0), ratios[0].childItems.map { it.categoryId to it.amount })
    }

    @Test
    fun trendGivesSixMonthsOldestFirst() = runTest {
        income(100.0, 1701, noon(2024, 6, 15))
        expense(40.0, 1101, noon(2024, 6, 14))
        expense(7.0, 1102, noon(2024, 2, 15))

        // The trend covers six months ending with the month of the given time, so January to June
        // 2024, oldest first.
        val points = repo.trendSixMonths(noon(2024, 6, 20))

        assertEquals(listOf("1月", "2月", "3月", "4月", "5月", "6月"), points.map { it.monthLabel })
        assertEquals(TrendPoint("6月", 100.0, 40.0), points[5])
        // A month with only expenses shows income 0.0: February holds the 7 from Feb 15, and March
        // to May have no records at all.
        assertEquals(TrendPoint("2月", 0.0, 7.0), points[1])
    }
}
