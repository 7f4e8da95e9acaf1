package com.calnovan.ledgerpro

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppShellTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    @Test
    fun reminderAlarmPostsItsNotificationAndSwitchingOffCancelsIt() {
        rule.waitForText("本月结余")
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("偏好设置")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("推送通知"))
        rule.onNodeWithTag("推送通知").performClick()
        val alarms = shadowOf(env.context.getSystemService(AlarmManager::class.java))
        rule.waitUntil(5_000) { alarms.scheduledAlarms.size == 1 }

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(env.context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("记得记账", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("今天的收支记了吗？", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        rule.onNodeWithTag("推送通知").performClick()
        rule.waitUntil(5_000) { alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun longPressOnDockCentreOpensPictureChooser() {
        rule.waitForText("本月结余")
        val dockCentre = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and hasParent(hasAnyChild(hasText("统计")))
        rule.onNode(dockCentre).performTouchInput { longClick() }
        rule.waitForText("选择拍照或从相册选择账单图片")
        rule.onNodeWithText("拍照").assertExists()
        rule.onNodeWithText("相册").assertExists()
    }
}
