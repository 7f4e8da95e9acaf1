/*
 * Drives the settings tab of `MainActivity` under Robolectric. Each test changes a setting through
 * the UI and checks both the screen and what `env.settings`, the alarm manager, the activity's
 * result requests or `env.account` hold afterwards. The helpers open the settings tab, scroll to
 * the end of its list, wait for a toast and tell the dark scheme from the light one by text
 * colour. Export and import, and the update download, are completed by answering the activity's
 * outgoing intents through shadows.
 */
package com.calnovan.ledgerpro.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.calnovan.ledgerpro.AppEnvironment
import com.calnovan.ledgerpro.MainActivity
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.ThemeMode
import com.calnovan.ledgerpro.reminder.ReminderReceiver
import com.calnovan.ledgerpro.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class SettingsHomeTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(rule)

    /**
     * Waits for home to load, then switches to the "我的" tab and waits for its preferences section.
     */
    private fun openSettings() {
        rule.waitForText("最近交易")
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("偏好设置")
    }

    /** At the list's end its last cards sit clear of the dock. */
    private fun scrollToTheEnd() {
        // Scrolls the single scrollable node by a large amount; the scroll stops at the list's
        // end, wherever that lies.
        rule.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
    }

    /**
     * Passes once the latest toast shows this text, and fails after 10 seconds.
     */
    private fun waitForToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    /** Light text means the dark colour scheme. */
    private fun isLightText(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // `GetTextLayoutResult` fills the list with the layout of the unmerged text node. Its
        // style colour has a luminance above 0.5 only for light text.
        rule.onNode(hasText(text), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color.luminance() > 0.5f
    }

    @Test
    fun darkModeSwitchChangesTheThemeAndIsKept() {
        openSettings()
        assertFalse(isLightText("深色模式"))
        // The switch is found by test tag. The new theme is shown after a moment, so the test
        // waits for the colour to change.
        rule.onNodeWithTag("深色模式").performClick()
        rule.waitUntil(10_000) { isLightText("深色模式") }
        rule.onNodeWithTag("深色模式").assertIsOn()
        assertEquals(ThemeMode.DARK, runBlocking { env.settings.themeFlow.first() })

        // The test rule's activity is closed first, so a new launch has to read the stored dark
        // theme again.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("最近交易")
            rule.waitUntil(10_000) { isLightText("最近交易") }
        }
    }

    @Test
    fun reminderSwitchSchedulesAndCancelsTheDailyAlarm() {
        val alarms = shadowOf(env.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        openSettings()
        rule.onNodeWithTag("推送通知").performClick()
        // Turning the reminder on schedules one alarm that repeats daily and targets
        // `ReminderReceiver`.
        rule.waitUntil(10_000) { alarms.scheduledAlarms.isNotEmpty() }
        fun alarmTime() = alarms.scheduledAlarms.single().let { alarm ->
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
            assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
            // Reads the alarm's trigger time as hour and minute in the local calendar. The default
            // is 21:00.
            Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }.let { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }
        }
        assertEquals(21 to 0, alarmTime())

        rule.waitForText("提醒时间")
        rule.onNodeWithText("提醒时间").performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        rule.waitForText("07:30")
        assertEquals(7 to 30, alarmTime())

        rule.onNodeWithTag("推送通知").performClick()
        rule.waitUntil(10_000) { alarms.scheduledAlarms.isEmpty() }
        // Turning the switch off cancels the alarm and stores the reminder as disabled; the flow's
        // first value is the on/off flag.
        assertFalse(runBlocking { env.settings.reminderFlow.first().first })
    }

    @Test
    fun clearingIsRefusedWhileSignedIn() {
        // A session saved before the settings open puts the app in signed-in mode. The clear
        // option then shows a notice and opens no confirmation.
        runBlocking { env.settings.saveAccountSession(AccountSession("u-1", "me@example.com", "token", env.account.baseUrl)) }
        openSettings()
        scrollToTheEnd()
        rule.waitForText("登录云端后此功能已禁用，请到账户页管理云端数据。")
        rule.onNodeWithText("清除所有内容").performClick()
        rule.onNodeWithText("清除本地内容？").assertDoesNotExist()
    }

    @Test
    fun totalBudgetDialogRefusesABadAmountAndHomeShowsTheBudgetLeft() {
        openSettings()
        rule.onNodeWithText("本月总预算").performClick()
        rule.waitForText("设置本月总预算")
        // A non-numeric budget shows a format error and keeps the dialog open; 3000 then closes
        // it.
        rule.onNodeWithText("预算金额").performTextInput("abc")
        rule.onNodeWithText("确定").performClick()
        waitForToast("预算金额格式错误")
        rule.onNodeWithText("设置本月总预算").assertExists()

        rule.onNodeWithText("预算金额").performTextClearance()
        rule.onNodeWithText("预算金额").performTextInput("3000")
        rule.onNodeWithText("确定").performClick()
        waitForToast("预算已更新")
        rule.onNodeWithText("设置本月总预算").assertDoesNotExist()

        rule.onNodeWithText("首页").performClick()
        rule.waitUntil(10_000) {
            // With no records the budget left equals the whole 3000. The unmerged tree is searched
            // because the figure and its label are siblings there.
            rule.onAllNodes(hasText("¥3,000.00") and hasAnySibling(hasText("预算剩余")), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun exportClearAndImportBringTheRecordsBack() {
        rule.waitForText("最近交易")
        // Takes the view model from the activity, so the records are saved through the same
        // instance the screens show.
        val vm = ViewModelProvider(rule.activity)[LedgerViewModel::class.java]
        runBlocking {
            vm.saveRecord(null, null, RecordType.EXPENSE, "25", 1101, "午饭便当", System.currentTimeMillis(), null).getOrThrow()
            vm.saveRecord(null, null, RecordType.INCOME, "8000", 1701, "三月工资", System.currentTimeMillis(), null).getOrThrow()
        }
        rule.waitForText("三月工资")
        val file = File(env.context.cacheDir, "ledger-backup.json")
        val uri = Uri.fromFile(file)
        // Writes to the file URI go to the cache file, so the export really lands where the import
        // reads it back.
        shadowOf(env.context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        val activity = shadowOf(rule.activity)
        fun answerPicker(action: String) {
            val request = activity.nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            // Answers the latest document request with the same URI, so export and import use one
            // file.
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.onNodeWithText("我的").performClick()

        scrollToTheEnd()
        rule.onNodeWithText("导出数据").performClick()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT)
        waitForToast("导出成功")

        scrollToTheEnd()
        rule.onNodeWithText("清除所有内容").performClick()
        rule.waitForText("清除本地内容？")
        rule.onNodeWithText("确定").performClick()
        waitForToast("本地内容已清除")
        rule.onNodeWithText("首页").performClick()
        rule.waitForText("暂无记账记录")

        rule.onNodeWithText("我的").performClick()
        scrollToTheEnd()
        rule.onNodeWithText("导入数据").performClick()
        // After the clear, the import reads the exported file and both records show on home again.
        answerPicker(Intent.ACTION_OPEN_DOCUMENT)
        waitForToast("导入成功")
        rule.onNodeWithText("首页").performClick()
        rule.waitForText("三月工资")
        rule.waitForText("午饭便当")
    }

    @Test
    fun updateDownloadsThePackageAndOpensTheInstaller() {
        openSettings()
        scrollToTheEnd()
        rule.onNodeWithText("检查更新").performClick()
        rule.waitForText("发现新版本")
        rule.onNodeWithText("立即更新").performClick()
        val app = shadowOf(rule.activity.application)
        // The download is started after "立即更新" and ends by starting an activity, so the test waits
        // for that activity before checking the download was served.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        assertTrue(env.account.downloadServed())
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer is opened with the package MIME type, a content URI from the app's
        // FileProvider and read permission granted. Then the update dialog is gone.
        assertEquals("content" to "com.calnovan.ledgerpro.fileprovider", intent.data!!.scheme to intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        rule.onNodeWithText("发现新版本").assertDoesNotExist()
    }
}
