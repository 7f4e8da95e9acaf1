/*
 * Drives the whole app through `MainActivity` with Compose test rules under Robolectric.
 * `AddRecordTest` starts from an empty ledger. `RecordScreensTest` first writes a fixed ledger
 * through the repository, then launches the activity. The shared helpers find the amount field and
 * the category chip rows, and read the home balance card as label-to-value pairs, so the tests can
 * check the shown figures after each edit, delete, search or picture pick. Toasts and activity
 * results are observed and answered through Robolectric shadows.
 */
package com.calnovan.ledgerpro.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calnovan.ledgerpro.AppEnvironment
import com.calnovan.ledgerpro.MainActivity
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.monthRange
import com.calnovan.ledgerpro.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Text shown after a record is saved; update tests check that it is absent.
 */
private const val QUICK_ADD = "记账成功，再记一笔"

/** The first start of a run loads the whole app under Robolectric. */
private const val START = 30_000L

/**
 * The amount input is the editable node whose text includes "金额", the field's label.
 */
private fun ComposeTestRule.amountField(): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText("金额"))

/** The i-th chip row of the editor: 0 the groups, 1 the chosen group's items. */
private fun ComposeTestRule.chipRow(index: Int): SemanticsNodeInteraction =
    onAllNodes(hasScrollToIndexAction() and hasAnyChild(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)))[index]

/**
 * Items outside the visible part of a lazy row are not composed yet, so each row is scrolled to
 * the wanted chip before the click. The item row only shows the items of the group that was picked
 * first.
 */
private fun ComposeTestRule.chooseCategory(group: String, item: String) {
    chipRow(0).performScrollToNode(hasText(group))
    onNodeWithText(group).performClick()
    chipRow(1).performScrollToNode(hasText(item))
    onNodeWithText(item).performClick()
}

/** Each text of the home balance card mapped to the text after it (label -> value). */
private fun ComposeTestRule.homeFigures(): Map<String, String> {
    // The card is the node with a direct child showing "本月收入". Its children's texts are flattened
    // in order.
    val nodes = onAllNodes(hasAnyChild(hasText("本月收入"))).fetchSemanticsNodes()
    val texts = nodes.firstOrNull()?.children.orEmpty().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    // Pairs each text with the one after it, so ["本月收入", "¥100.00", "本月支出"] gives 本月收入→¥100.00 but
    // also ¥100.00→本月支出. This is why callers look up labels or filter the keys. With no card the
    // map is empty.
    return texts.zipWithNext().toMap()
}

/** Adding a record from the dock centre on an empty ledger, seen on home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AddRecordTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    /** The centre dock item has only a Lottie: the clickable node without text between the labelled ones. */
    private val dockCentre = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        hasAnySibling(hasText("统计")) and hasAnySibling(hasText("搜索"))

    @Test
    fun addTwoRecordsFromTheDockCentre() {
        // Waits for the home list's heading before using the dock, with the long first-start
        // timeout.
        rule.waitForText("最近交易", timeoutMs = START)
        rule.onNode(dockCentre).performClick()
        rule.waitForText("保存账单")
        // Saving with no amount gives a toast about a non-numeric amount and leaves the editor
        // open.
        rule.onNodeWithText("保存账单").performClick()
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "金额必须是数字" }
        rule.onNodeWithText("保存账单").assertExists()

        rule.chooseCategory("日常消费", "餐饮")
        rule.amountField().performTextInput("25")
        rule.onNodeWithText("保存账单").performClick()
        rule.waitForText(QUICK_ADD)
        // After saving, the quick-add prompt appears and the month's expense on home becomes 25.
        rule.waitUntil(5_000) { rule.homeFigures()["本月支出"] == "¥25.00" }

        rule.onNode(dockCentre).performClick()
        rule.waitForText("保存账单")
        rule.onNodeWithText("收入").performClick()
        rule.chooseCategory("收入进账", "工资")
        rule.amountField().performTextInput("100")
        rule.onNodeWithText("保存账单").performClick()
        rule.waitForText(QUICK_ADD)
        // Balance is 100 income minus 25 expense = 75. Only the label keys are compared, since the
        // pairs that start from a value change with the figures.
        val expected = mapOf("本月收入" to "¥100.00", "本月支出" to "¥25.00", "本月结余" to "¥75.00")
        rule.waitUntil(5_000) { rule.homeFigures().filterKeys { it in expected } == expected }
        rule.onNode(hasText("工资") and hasText("+100.00")).assertExists()
        rule.onNode(hasText("餐饮") and hasText("-25.00")).assertExists()
    }
}

/**
 * Home, editing and deleting a record, and search on a ledger holding three records of this month,
 * 64 older expenses and a month budget of 500, written through the repository before start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RecordScreensTest {
    private val env = AppEnvironment()
    /**
     * Runs between `env` and the activity launch. It opens its own database, writes the ledger and
     * closes it again, so the app finds these rows on start.
     */
    private val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            val db = AppDatabase.create(env.context)
            val start = monthRange().start
            LedgerRepository(db.ledgerDao()).run {
                ensureDefaultCategories()
                // Sets a month budget of 500 for the current month under id -1.
                setBudget(monthKey(), -1L, 500.0)
                // The three current-month records lie one, two and three minutes after the month
                // start: expenses of 35 and 60, and income of 3000.
                insertRecord(RecordEntity(type = RecordType.EXPENSE, amount = 35.0, categoryId = 1101, note = "午饭 牛肉面", dateMillis = start + 60_000))
                insertRecord(RecordEntity(type = RecordType.EXPENSE, amount = 60.0, categoryId = 1102, note = "打车回家", dateMillis = start + 120_000))
                insertRecord(RecordEntity(type = RecordType.INCOME, amount = 3000.0, categoryId = 1701, note = "本月工资", dateMillis = start + 180_000))
                // Before this month, the oldest last: with the three above it lies past the pager's first 60.
                repeat(64) {
                    val note = if (it == 63) "护照办理费" else "旧账"
                    // Record `it` is (it + 1) hours before the month start, so the record with
                    // `it` 63 is 64 hours back and is the oldest. Search must go past the first
                    // page to find it.
                    insertRecord(RecordEntity(type = RecordType.EXPENSE, amount = 1.0, categoryId = 1102, note = note, dateMillis = start - (it + 1) * 3_600_000L))
                }
            }
            db.close()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(seed).around(rule)

    @Test
    fun openARecentRecordAndUpdateIt() {
        rule.waitForText("打车回家", timeoutMs = START)
        rule.onNodeWithText("打车回家").performClick()
        rule.waitForText("更新账单")
        // The editor fills its fields after it opens, so the test waits until the field shows the
        // stored 60 before replacing it.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText("60")).fetchSemanticsNodes().isNotEmpty() }
        rule.amountField().performTextReplacement("80")
        rule.onNodeWithText("更新账单").performClick()
        // Month expense goes from 35 + 60 = 95 to 35 + 80 = 115. The budget left is 500 − 115 =
        // 385.
        rule.waitUntil(5_000) { rule.homeFigures()["本月支出"] == "¥115.00" }
        assertEquals("¥385.00", rule.homeFigures()["预算剩余"])
        rule.onNode(hasText("交通") and hasText("打车回家") and hasText("-80.00")).assertExists()
        rule.onNodeWithText("¥80.00 / 69%").assertExists()
        // Updating a record does not show the quick-add prompt.
        rule.onNodeWithText(QUICK_ADD).assertDoesNotExist()
    }

    @Test
    fun editorDeleteAsksFirst() {
        rule.waitForText("午饭 牛肉面", timeoutMs = START)
        rule.onNodeWithText("午饭 牛肉面").performClick()
        rule.waitForText("更新账单")
        rule.onNodeWithText("删除账单").performClick()
        // The first delete only opens a confirmation. Cancelling closes it and leaves the record
        // as it was.
        rule.onNodeWithText("确认删除").assertExists()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("确认删除").assertDoesNotExist()
        rule.onNodeWithText("删除账单").performClick()
        rule.onNodeWithText("删除").performClick()
        // With the 35 record removed, only the 60 is left in this month's expense.
        rule.waitUntil(5_000) { rule.homeFigures()["本月支出"] == "¥60.00" }
        assertTrue(ShadowToast.showedToast("删除成功"))
        rule.onNodeWithText("午饭 牛肉面").assertDoesNotExist()
    }

    @Test
    fun searchByNoteAndByIncomeThenDelete() {
        rule.waitForText("最近交易", timeoutMs = START)
        rule.onNodeWithText("搜索").performClick()
        rule.waitForText("筛选账单")
        val query = rule.onNode(hasSetTextAction() and hasText("搜索"))
        query.performTextInput("牛肉")
        // Searching "牛肉" hides records whose note lacks it; waiting until "打车回家" disappears shows
        // the filter has been applied.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("打车回家")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("午饭 牛肉面").assertExists()
        rule.onNodeWithText("本月工资").assertDoesNotExist()
        query.performTextReplacement("护照")
        // The oldest seeded record, outside the first 60, is still found by its note.
        rule.waitForText("护照办理费")

        query.performTextClearance()
        // With the query cleared, the income filter leaves only the 3000 income record, which is
        // then deleted from the results list. That leaves the filter empty.
        rule.onNodeWithText("收入").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("午饭 牛肉面")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("打车回家").assertDoesNotExist()
        rule.onNodeWithContentDescription("删除账单").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitForText("没有找到账单")
        // Back on "全部", the expenses reappear and the deleted income record stays gone.
        rule.onNodeWithText("全部").performClick()
        rule.waitForText("打车回家")
        rule.onNodeWithText("午饭 牛肉面").assertExists()
        rule.onNodeWithText("本月工资").assertDoesNotExist()
    }

    @Test
    fun aPicturePickedForARecordIsSavedAndFoundByThePictureFilter() {
        rule.waitForText("打车回家", timeoutMs = START)
        rule.onNodeWithText("打车回家").performClick()
        rule.waitForText("更新账单")
        rule.onNodeWithContentDescription("图片备注").performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Answers the open-document request as if the user had picked the given image URI.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/7")))
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "图片备注已保存" }
        rule.onNodeWithText("已添加图片").assertExists()

        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("最近交易")
        rule.onNodeWithText("搜索").performClick()
        rule.waitForText("筛选账单")
        rule.onNodeWithText("图片").performClick()
        // The picture filter keeps only the record that now has an image, marked by its "含图片"
        // description.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("午饭 牛肉面")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("打车回家") and hasContentDescription("含图片")).assertExists()
        rule.onNodeWithText("本月工资").assertDoesNotExist()
    }

    @Test
    fun hiddenBalanceShowsStarsAndTheSwitchIsStored() {
        rule.waitForText("最近交易", timeoutMs = START)
        // Budget left is 500 − 95 = 405 once home has loaded the seeded month.
        rule.waitUntil(5_000) { rule.homeFigures()["预算剩余"] == "¥405.00" }
        rule.onNodeWithContentDescription("隐藏余额").performClick()
        // Each digit becomes a star while the currency sign, comma and point stay, so "¥2,905.00"
        // shows as "¥*,***.**" and "¥95.00" as "¥**.**".
        val hidden = mapOf("本月结余" to "¥*,***.**", "本月收入" to "¥*,***.**", "本月支出" to "¥**.**", "预算剩余" to "¥***.**")
        rule.waitUntil(5_000) { rule.homeFigures().filterKeys { it in hidden } == hidden }
        assertFalse(runBlocking { env.settings.showHomeBalanceFlow.first() })
        rule.onNodeWithContentDescription("显示余额").performClick()
        // Balance is 3000 − 95 = 2905, shown again once the switch is turned back on and saved as
        // true.
        rule.waitUntil(5_000) { rule.homeFigures()["本月结余"] == "¥2,905.00" }
        assertTrue(runBlocking { env.settings.showHomeBalanceFlow.first() })
    }
}
