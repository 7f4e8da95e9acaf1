/*
 * Tests LedgerViewModel's smart text entry, picture entry and AI insight cache against the
 * in-memory database and local servers from ViewModelTestBase. Each test first waits until the
 * categories flow is non-empty. It then checks outcomes both through the returned
 * SmartLedgerAction or Result and through what the repository stored.
 */
package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.localDateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SmartLedgerViewModelTest : ViewModelTestBase() {
    /**
     * Waits on the categories flow so that no test sends text before any category has loaded.
     */
    private fun readyViewModel(): LedgerViewModel =
        newViewModel().also { vm -> await { vm.categories.value.isNotEmpty() } }

    @Test
    fun smartTextGuidesAsksForTheAmountAndSaves() = runBlocking {
        val vm = readyViewModel()
        // Blank input, and text with neither an amount nor a bill word, must both yield Guidance
        // rather than a save.
        assertTrue(vm.processSmartText("   ") is SmartLedgerAction.Guidance)
        val notLedger = vm.processSmartText("今天天气很好") as SmartLedgerAction.Guidance
        assertTrue(notLedger.message.startsWith("您说的好像不是账单内容"))
        // ask.draft is passed back with the second message, so 25 元 fills in the pending entry
        // instead of starting a new one.
        val ask = vm.processSmartText("午饭") as SmartLedgerAction.NeedMoreAmount
        assertTrue(vm.processSmartText("25 元", ask.draft) is SmartLedgerAction.Saved)
        val record = ledger.getRecentRecordItems(1).single()
        assertEquals(25.0 to "餐饮", record.amount to record.categoryName)
    }

    @Test
    fun smartTextKeepsTheMentionedTime() = runBlocking {
        val vm = readyViewModel()
        assertTrue(vm.processSmartText("昨天午饭 25 元") is SmartLedgerAction.Saved)
        val record = ledger.getRecentRecordItems(1).single()
        // The time word 昨天 must carry into the stored date: one day before today, not the moment
        // of saving.
        assertEquals(LocalDate.now().minusDays(1), localDateOf(record.dateMillis))
    }

    @Test
    fun unknownCategoryIsCreatedAfterConfirmation() = runBlocking {
        val vm = readyViewModel()
        // 宠物 is deleted first, and the test waits for the flow to drop it, so the next entry meets
        // a category the ledger no longer holds.
        assertTrue(vm.deleteCategory(vm.categories.value.first { it.name == "宠物" }).isSuccess)
        await { vm.categories.value.none { it.name == "宠物" } }
        val ask = vm.processSmartText("猫粮 30 元") as SmartLedgerAction.NeedCategoryCreate
        assertTrue(vm.confirmCreateCategory(ask.draft).isSuccess)
        val created = db.ledgerDao().getAllCategoriesOnce().single { it.name == "宠物" }
        // After confirmation the category must exist again with parent id 1006, and the record
        // must be filed under it.
        assertEquals(1006L, created.parentId)
        assertEquals("宠物", ledger.getRecentRecordItems(1).single().categoryName)
    }

    @Test
    fun pictureLedgerRefusesAPictureThatIsNoBill() = runBlocking {
        val vm = readyViewModel()
        // The data URL's body is plain text with no amount, so the picture cannot be read as a
        // bill. The failure message must say so, and nothing may be stored.
        val picture = "data:image/png;base64," + Base64.getEncoder().encodeToString("风景照片".toByteArray())
        val result = vm.processImageLedger(picture)
        assertEquals("这张图片看起来不是账单或支付截图，请换一张更清晰的票据图片。", result.exceptionOrNull()?.message)
        assertTrue(ledger.getRecentRecordItems(1).isEmpty())
    }

    @Test
    fun aiInsightsFallBackToLocalCardsAndAreCachedForTheDay() = runBlocking {
        val vm = readyViewModel()
        val now = System.currentTimeMillis()
        // Four expenses of 10, 11, 12 and 13 with note 午饭, one hour apart going back from now.
        repeat(4) { i -> vm.saveRecord(null, null, RecordType.EXPENSE, "${10 + i}", 1101, "午饭", now - i * 3_600_000L, null) }
        // While the server fails, a forced refresh falls back to local cards led by 高消费提醒. A
        // non-forced refresh the same day keeps those cards even after the server recovers. A user
        // refresh is refused, and only a forced refresh replaces the cards.
        ai.failWithServerError = true
        vm.ensureAiInsightsFresh(force = true)
        val local = vm.aiInsights.value.cards
        assertEquals("高消费提醒", local.first().title)
        ai.failWithServerError = false
        vm.ensureAiInsightsFresh(force = false)
        assertEquals(local, vm.aiInsights.value.cards)
        assertTrue(vm.refreshAiInsightsByUser().isFailure)
        vm.ensureAiInsightsFresh(force = true)
        assertNotEquals(local, vm.aiInsights.value.cards)
    }
}
