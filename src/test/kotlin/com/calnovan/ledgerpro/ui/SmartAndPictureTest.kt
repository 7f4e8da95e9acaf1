/*
 * Drives MainActivity under Robolectric through two flows: importing a gallery picture from the
 * dock, and the smart ledger chat that asks for a missing amount. importPicture is shared by both
 * tests. It long-presses the dock, answers the gallery request with a small file, and returns the
 * request intent so a test can check it. It also blocks until the completion toast appears, so any
 * check after it sees a saved record.
 */
package com.calnovan.ledgerpro.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.calnovan.ledgerpro.AppEnvironment
import com.calnovan.ledgerpro.MainActivity
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The qualifiers fix a 411 by 891 dp screen at xxhdpi, so what fits on screen and what needs
 * scrolling is the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SmartAndPictureTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes env wrap the compose rule: env is set up before the activity launches and
     * torn down after it finishes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    private fun click(text: String) {
        // onFirst fails when no node has the text, so the text is awaited before clicking; the
        // first match is taken because a label may appear more than once.
        rule.waitForText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun send(text: String) {
        // onNode expects exactly one node that accepts text input on screen; none or several makes
        // the input fail.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        click("发送")
    }

    /** Long press on the dock centre, "相册", and the gallery answers with a file holding [text]. */
    private fun importPicture(text: String): Intent {
        rule.waitForText("首页")
        // The dock centre is found as the only node with a long-click action, so another
        // long-clickable node on the home screen would break this lookup.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).performTouchInput { longClick() }
        click("相册")
        // The file holds only the given text, not image data, and its file URI is what the gallery
        // result hands back.
        val picture = File(env.context.cacheDir, "bill.jpg").apply { writeText(text) }
        // Robolectric records activities started for result instead of launching them; the
        // recorded request is answered with RESULT_OK and the file URI, as a picker would.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The import runs asynchronously; waitUntil polls for a latest toast starting with 已完成记账
        // and fails after ten seconds.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("已完成记账") == true }
        return started.intent
    }

    @Test
    fun smartChatAsksForTheAmountThenSaves() {
        importPicture("打车 18 元")
        rule.waitForText("智能记账")
        // 午饭 has no amount, so the chat must ask for one; the follow-up 25 元 completes that entry
        // as a ¥25.00 expense.
        send("午饭")
        rule.waitForText("还缺少金额", substring = true)
        send("25 元")
        rule.waitForText("已完成记账：支出 ¥25.00", substring = true)
        click("首页")
        // The scroll container is awaited first, because performScrollToNode needs an existing
        // node that can scroll.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("最近交易"))
        // The row must hold both the note and the signed amount; the 打车 record saved by the
        // picture import does not match it.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("午饭") and hasText("-25.00")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun galleryPictureBecomesARecord() {
        // The request the app sent to the gallery must be ACTION_GET_CONTENT.
        val request = importPicture("午饭 25 元")
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val record = runBlocking {
            val db = AppDatabase.create(env.context)
            // A separate database handle on the same context reads back what the app saved.
            // single() then requires the import to have made exactly one record among the five
            // most recent.
            LedgerRepository(db.ledgerDao()).getRecentRecordItems(5).also { db.close() }
        }.single()
        // From 午饭 25 元 the record must take amount 25.0, note 午饭 and category 餐饮.
        assertEquals(Triple(25.0, "餐饮", "午饭"), Triple(record.amount, record.categoryName, record.note))
    }
}
