/*
 * Calls `LedgerViewModel`'s record, statistics, budget, category and daily motto functions
 * directly and checks their Results, their flows and what `ledger`, `settings` and the DAO hold
 * afterwards. Each view model comes from `newViewModel()`, and several tests make a new one to see
 * what it reads from stored settings at start. Asynchronous state is polled with `await`. Errors
 * are compared by their message text, so changing a message breaks these tests.
 */
package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.dateText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class LedgerViewModelTest : ViewModelTestBase() {
    /**
     * Parses a local date-time such as "2026-06-17T10:00" in the system zone, so the record lands
     * on that calendar day whatever the machine's zone is.
     */
    private fun millisOf(text: String): Long =
        LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private suspend fun LedgerViewModel.spend(amount: String, at: Long, categoryId: Long = 1101) =
        saveRecord(null, null, RecordType.EXPENSE, amount, categoryId, "", at, null)

    @Test
    fun startDestinationFollowsTheStoredFlags() {
        // Each new view model picks its start screen from the stored flags: onboarding until it is
        // marked done, then splash, then home once both are marked.
        assertEquals("onboarding", newViewModel().startDestination.value)
        runBlocking { settings.markOnboardingCompleted() }
        assertEquals("splash", newViewModel().startDestination.value)
        runBlocking { settings.markSplashCompleted() }
        assertEquals("home", newViewModel().startDestination.value)
    }

    @Test
    fun saveRecordRefusesABadOrEmptyAmount() = runBlocking {
        val vm = newViewModel()
        val now = System.currentTimeMillis()
        // Text that is not a number and an empty string fail the number check, while "0" parses
        // and is then refused by the empty-amount rule.
        assertEquals("金额必须是数字", vm.spend("abc", now).exceptionOrNull()?.message)
        assertEquals("金额必须是数字", vm.spend("", now).exceptionOrNull()?.message)
        assertEquals("金额不能为空", vm.spend("0", now).exceptionOrNull()?.message)
        assertTrue(vm.spend("12.5", now).isSuccess)
        assertEquals(listOf(12.5), ledger.getRecentRecordItems(5).map { it.amount })
    }

    @Test
    fun statsSumTheChosenRange() {
        val vm = newViewModel()
        runBlocking {
            vm.spend("45", millisOf("2026-06-17T10:00"))
            vm.spend("20", millisOf("2026-06-15T09:00"))
            vm.spend("30", millisOf("2026-06-02T12:00"))
            vm.spend("100", millisOf("2026-02-10T12:00"))
            vm.spend("7", millisOf("2025-12-31T12:00"))
        }
        // The starting range counts only June's three records around the anchor: 45 + 20 + 30 =
        // 95. The 100 in February and the 7 in 2025 are left out.
        vm.setStatsAnchor(millisOf("2026-06-17T12:00"))
        await { vm.currentStatsSummary.value.expense == 95.0 }
        assertEquals(listOf("日常消费" to 95.0), vm.pieData.value.map { it.categoryName to it.amount })
        assertEquals(listOf("餐饮"), vm.pieData.value.single().childItems.map { it.categoryName })
        // DAY keeps only 17 June (45). WEEK adds the 15th (45 + 20 = 65), since 15 June 2026 is
        // the Monday of that week. YEAR adds February (95 + 100 = 195), but not 2025.
        listOf(StatsRange.DAY to 45.0, StatsRange.WEEK to 65.0, StatsRange.YEAR to 195.0).forEach { (range, expected) ->
            vm.setStatsRange(range)
            await { vm.currentStatsSummary.value.expense == expected }
        }
        // The end is passed before the start, and the total is still 20 + 30 = 50 for 1–16 June.
        // So the custom range accepts its two ends in either order.
        vm.setCustomStatsRange(millisOf("2026-06-16T23:59:59"), millisOf("2026-06-01T00:00"))
        await { vm.currentStatsSummary.value.expense == 50.0 }
        assertEquals(StatsRange.CUSTOM, vm.currentStatsRange.value)
    }

    @Test
    fun budgetAndAlertThresholdParsing() = runBlocking {
        val vm = newViewModel()
        assertEquals("预算金额格式错误", vm.setTotalBudget("abc").exceptionOrNull()?.message)
        assertEquals("预算金额不能小于 0", vm.setTotalBudget("-5").exceptionOrNull()?.message)
        assertTrue(vm.setTotalBudget("3000").isSuccess)
        vm.spend("200", System.currentTimeMillis())
        // 3000 − 200 = 2800, once the expense is saved.
        assertEquals(2800.0, vm.budgetOverview.value.totalRemain)
        assertEquals("阈值金额格式错误", vm.setBudgetAlertThreshold("x").exceptionOrNull()?.message)
        assertTrue(vm.setBudgetAlertThreshold("500").isSuccess)
        assertEquals(500.0, settings.budgetAlertThresholdFlow.first(), 0.0)
    }

    @Test
    fun categoryAddUpdateMoveDeleteAndReset() = runBlocking {
        val vm = newViewModel()
        val dao = db.ledgerDao()
        // A name that is only spaces is refused as empty, and a valid category is added under
        // parent 1001.
        assertEquals("分类名称不能为空", vm.addCategory("  ", "other", 1001).exceptionOrNull()?.message)
        assertTrue(vm.addCategory("奶茶", "dining", 1001).isSuccess)
        await { vm.categories.value.any { it.name == "奶茶" } }
        val tea = vm.categories.value.first { it.name == "奶茶" }
        assertTrue(vm.moveCategory(tea.id, 1006).isSuccess)
        // Moving the new child to another parent is allowed, but 1001 cannot be placed under 1002.
        assertEquals("大类不能移动到其他分类下", vm.moveCategory(1001, 1002).exceptionOrNull()?.message)
        // The name is saved trimmed, and the move to 1006 is kept.
        assertTrue(vm.updateCategory(dao.getAllCategoriesOnce().first { it.id == tea.id }.copy(name = " 珍珠奶茶 ")).isSuccess)
        val renamed = dao.getAllCategoriesOnce().first { it.id == tea.id }
        assertEquals("珍珠奶茶" to 1006L, renamed.name to renamed.parentId)
        vm.spend("18", System.currentTimeMillis(), tea.id)
        // Once a record uses this category, deleting it fails. Resetting removes the category and
        // moves its record to the category named "杂项".
        assertTrue(vm.deleteCategory(renamed).isFailure)
        assertTrue(vm.resetCategoriesToDefaults().isSuccess)
        assertTrue(dao.getAllCategoriesOnce().none { it.id == tea.id })
        assertEquals("杂项", ledger.getRecentRecordItems(1).single().categoryName)
    }

    @Test
    fun dailyMottoIsCachedPerDay() {
        val today = dateText(System.currentTimeMillis())
        runBlocking { settings.saveDailyMotto("今天也要记账", today) }
        assertEquals("今天也要记账", newViewModel().dailyMotto.value)
        // A motto stored under an old date is not reused: a new one is shown and saved together
        // with today's date.
        runBlocking { settings.saveDailyMotto("昨天的格言", "2000-01-01") }
        val fresh = newViewModel().dailyMotto.value
        assertNotEquals("昨天的格言", fresh)
        assertEquals(fresh to today, runBlocking { settings.getDailyMotto() })
    }
}
