package com.calnovan.ledgerpro

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.calnovan.ledgerpro.data.local.AppDatabase
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.util.monthKey
import com.calnovan.ledgerpro.util.moneyText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A month total budget and an alert threshold stored before the app starts. */
private class StoredBudget(private val total: Double, private val threshold: Double, private val alertedMonth: String? = null) : ExternalResource() {
    override fun before() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val db = AppDatabase.create(context)
        LedgerRepository(db.ledgerDao()).setBudget(monthKey(), -1L, total)
        db.close()
        SettingsRepository(context).setBudgetAlertThreshold(threshold)
        alertedMonth?.let { SettingsRepository(context).markBudgetAlertMonth(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BudgetAlertTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(StoredBudget(1000.0, 200.0)).around(rule)

    private val notifications get() = shadowOf(env.context.getSystemService(NotificationManager::class.java))

    private fun addExpense(amount: String) {
        rule.onNodeWithContentDescription("新增账单").performClick()
        rule.waitForText("保存账单")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(amount)
        rule.onNodeWithText("保存账单").performScrollTo().performClick()
        rule.waitForText("本月结余")
    }

    @Test
    fun alertPostsOnceInTheMonthTheRemainingBudgetFallsToTheThreshold() {
        rule.waitForText(moneyText(1000.0))
        assertEquals(0, notifications.size())

        addExpense("800")
        rule.waitUntil(5_000) { notifications.size() == 1 }
        val text = notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.contains(moneyText(200.0)))
        rule.waitUntil(5_000) { runBlocking { env.settings.budgetAlertMonthFlow.first() } == monthKey() }

        env.context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        addExpense("50")
        rule.waitForText(moneyText(150.0))
        rule.waitForIdle()
        assertEquals(0, notifications.size())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BudgetAlertNextStartTest {
    private val env = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(env).around(StoredBudget(100.0, 200.0, alertedMonth = monthKey())).around(rule)

    @Test
    fun startInAMonthAlreadyAlertedPostsNothing() {
        rule.waitForText(moneyText(100.0))
        rule.waitForIdle()
        assertEquals(0, shadowOf(env.context.getSystemService(NotificationManager::class.java)).size())
    }
}
