/*
 * Formats both amounts with moneyText and posts the alert under the budget id, so a newer alert
 * replaces an older one still shown.
 */
package com.calnovan.ledgerpro.reminder

import android.content.Context
import com.calnovan.ledgerpro.util.moneyText

/** 本月剩余预算降到提醒线时发出一条通知。 */
object BudgetAlertNotifier {
    fun notifyLowBudget(context: Context, remain: Double, threshold: Double) {
        postNotification(
            context,
            BUDGET_NOTIFICATION_ID,
            "预算提醒",
            "本月预算仅剩 ${moneyText(remain)}，已低于提醒线 ${moneyText(threshold)}"
        )
    }
}
