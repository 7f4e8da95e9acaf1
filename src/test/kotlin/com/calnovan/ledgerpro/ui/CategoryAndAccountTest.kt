/*
 * Drives the whole app through MainActivity under Robolectric using the Compose test APIs.
 * AppEnvironment is the outer rule, so it is in place before the activity starts and is torn down
 * after it. env provides a fake account service, which issues codes, keeps snapshots and has a
 * base URL, and also provides the settings repository. The helpers find nodes by text, content
 * description or tag, scroll lists to reach those nodes, and wait up to ten seconds for toasts or
 * stored state. The tests cover the category editor, email sign-in with cloud sync, a nickname
 * change, sign-out, cloud deletion, and reopening the onboarding.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.calnovan.ledgerpro.AppEnvironment
import com.calnovan.ledgerpro.MainActivity
import com.calnovan.ledgerpro.data.auth.AuthClient
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The h891dp qualifier gives the screen a height of 891dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class CategoryAndAccountTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * env wraps the compose rule, so the environment is ready before the activity launches.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    private val email = "me@example.com"

    /**
     * Waits for the text, then clicks the first match, because the same text can appear in several
     * nodes.
     */
    private fun click(text: String) {
        rule.waitForText(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    private fun scrollClick(text: String) = scrollClick(hasText(text))

    /**
     * Scrolls first because a lazy list only composes items that are near the visible area.
     */
    private fun scrollClick(matcher: SemanticsMatcher) {
        scrollTo(matcher)
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher).onFirst().performClick()
    }

    /**
     * Tries the scrollable containers from last to first and uses the first one that can scroll to
     * a match. A container that does not hold the node throws, and it is skipped.
     */
    private fun scrollTo(matcher: SemanticsMatcher) {
        rule.waitForIdle()
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices.reversed()) {
            if (runCatching { lists[i].performScrollToNode(matcher) }.isFailure) continue
            val list = lists[i].fetchSemanticsNode()
            val below = rule.onAllNodes(matcher).onFirst().fetchSemanticsNode().boundsInRoot.bottom - (list.boundsInRoot.bottom - 120f)
            // Only a vertical list gets the extra ScrollBy, which moves its content up by exactly
            // that distance.
            if (SemanticsProperties.VerticalScrollAxisRange in list.config && below > 0) {
                lists[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, below) }
            }
            // Stops after the first container that scrolled.
            break
        }
    }

    private fun shown(description: String) = rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * ShadowToast records the latest toast, so this waits for the message itself rather than for
     * any screen node.
     */
    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Runs suspend checks, such as reading a flow's first value, inside waitUntil's plain lambda.
     */
    private fun await(condition: suspend () -> Boolean) = rule.waitUntil(10_000) { runBlocking { condition() } }

    /**
     * Adds an expense from the home screen: it opens the editor, picks the group and then the
     * item, types the amount into the first text field, saves, and waits for the toast.
     */
    private fun spend(amount: String, group: String, item: String) {
        click("首页")
        rule.onNodeWithContentDescription("新增账单").performClick()
        scrollClick(group)
        scrollClick(item)
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(amount)
        scrollClick("保存账单")
        toast("保存成功")
    }

    private fun sendCode() {
        scrollClick("邮箱地址")
        rule.onNodeWithText("邮箱地址").performTextInput(email)
        click("发送验证码")
        // Waits until the fake service has issued a code for this email.
        rule.waitUntil(10_000) { env.account.codeFor(email) != null }
    }

    private fun enterCode(code: String) {
        // The field is cleared first, so a second entry replaces the earlier digits.
        rule.onNodeWithTag("otp").performTextClearance()
        rule.onNodeWithTag("otp").performTextInput(code)
    }

    /**
     * Being signed out means no session is stored and storage is back to LOCAL.
     */
    private fun signedOutLocally() = await {
        env.settings.accountSessionFlow.first() == null && env.settings.storageModeFlow.first() == StorageMode.LOCAL
    }

    @Test
    fun addedItemIsOfferedInTheEditorAUsedOneStaysAndResetRestoresTheDefaults() {
        click("我的")
        scrollClick("添加 / 编辑")
        click("新增小类")
        rule.waitForText("添加小类")
        rule.onNodeWithText("分类名称").performTextInput("奶茶")
        rule.onNodeWithTag("icon:dining").performClick()
        rule.onNodeWithTag("parent:日常消费").performClick()
        click("保存")
        gone("添加小类")
        spend("18", "日常消费", "奶茶")

        click("我的")
        scrollClick("添加 / 编辑")
        scrollClick(hasContentDescription("删除 奶茶"))
        // Deleting 奶茶 is refused because the expense just added uses it.
        toast("该分类下已有账单，暂时无法删除")
        rule.waitForText("1 笔账单")
        assertTrue(shown("删除 奶茶"))
        scrollClick(hasContentDescription("删除 外卖"))
        toast("分类已删除")
        // 外卖 has no records, so it is removed while 奶茶 stays.
        rule.waitUntil(10_000) { !shown("删除 外卖") && shown("删除 奶茶") }
        scrollClick("恢复默认")
        click("确认恢复")
        toast("分类已恢复默认")
        scrollTo(hasContentDescription("删除 外卖"))
        // After the reset, the default 外卖 is back and the user item 奶茶 is gone.
        rule.waitUntil(10_000) { shown("删除 外卖") && !shown("删除 奶茶") }
    }

    @Test
    fun signInUploadRenameSignOutAndDeleteTheCloudData() {
        spend("25", "日常消费", "餐饮")
        click("我的")
        click("登录云端账户，多设备同步账本")
        sendCode()
        enterCode("12345")
        click("立即登录")
        // Five digits fail the 6-digit check, and no session is stored.
        toast("请输入 6 位数字验证码")
        assertNull(runBlocking { env.settings.accountSessionFlow.first() })
        enterCode(env.account.codeFor(email)!!)
        await { env.settings.storageModeFlow.first() == StorageMode.CLOUD }
        // The first sign-in reports a first sync; the second sign-in, further down, reports
        // restoring the existing ledger.
        toast("登录成功，已切换到云端并完成首次同步")
        val session = runBlocking { env.settings.accountSessionFlow.first() }!!
        assertEquals(email, session.email)
        rule.waitForText(email)

        scrollClick("手动上传")
        toast("云端同步成功")
        // The uploaded snapshot contains the 25 expense added at the start of the test.
        assertTrue(env.account.snapshotFor(email)!!.contains("\"amount\":25.0"))

        scrollClick("修改昵称")
        rule.onNodeWithText("昵称").performTextClearance()
        rule.onNodeWithText("昵称").performTextInput("小波")
        click("保存")
        toast("资料已更新")
        rule.waitForText("当前昵称：小波")
        // A separate AuthClient reads the user with the session token, confirming the new nickname
        // reached the service.
        val user = runBlocking { AuthClient().getCurrentUser(env.account.baseUrl, session.accessToken) }.getOrThrow().user
        assertEquals("小波", user.nickname)

        scrollClick("退出登录")
        click("确认退出")
        signedOutLocally()
        click("登录云端账户，多设备同步账本")
        sendCode()
        enterCode(env.account.codeFor(email)!!)
        await { env.settings.storageModeFlow.first() == StorageMode.CLOUD }
        toast("登录成功，已切换到云端并恢复已有账本")
        scrollClick("云端数据")
        click("确认清除")
        toast("云端数据已清除")
        // Clearing the cloud data leaves no snapshot for this email and also signs the app out
        // locally.
        assertNull(env.account.snapshotFor(email))
        signedOutLocally()
    }

    @Test
    fun aboutReopensTheOnboardingWithTheFlagsReset() {
        click("我的")
        scrollClick("查看关于")
        scrollClick("重新查看")
        rule.waitForText("本地账本 + 可选飞书云同步")
        // Both flags go back to false, so the onboarding and the splash show again.
        assertFalse(runBlocking { env.settings.onboardingCompletedFlow.first() })
        assertFalse(runBlocking { env.settings.splashCompletedFlow.first() })
    }
}
