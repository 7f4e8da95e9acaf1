/*
 * Checks that when the account server reports version 1.0.0 with code 1, 检查更新 only says the app is
 * up to date. No new-version text may appear, no APK may be served and no activity may be started.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.calnovan.ledgerpro.AppEnvironment
import com.calnovan.ledgerpro.MainActivity
import com.calnovan.ledgerpro.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.AccountServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class UpdateUpToDateTest {
    /**
     * The account server is built through a factory lambda, so AppEnvironment can create it with
     * these version numbers.
     */
    private val env = AppEnvironment(accountServer = { AccountServerStandIn(latestVersionName = "1.0.0", latestVersionCode = 1) })
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    @Test
    fun theSameVersionIsReportedAsTheLatest() {
        rule.waitForText("最近交易")
        rule.onNodeWithText("我的").performClick()
        // The settings list is scrolled by a large offset so that 检查更新, at the bottom, comes into
        // view.
        rule.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        rule.onNodeWithText("检查更新").performClick()
        // The toast is awaited first; the same text must then also be on screen.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "当前已经是最新版本" }
        rule.waitForText("当前已经是最新版本")
        rule.onNodeWithText("发现新版本").assertDoesNotExist()
        // The download route was never hit, and the application recorded no started activity.
        assertFalse(env.account.downloadServed())
        assertNull(shadowOf(rule.activity.application).peekNextStartedActivity())
    }
}
