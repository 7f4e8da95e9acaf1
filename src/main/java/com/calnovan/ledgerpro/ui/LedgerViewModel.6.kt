package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.model.AiInsightCard
import com.calnovan.ledgerpro.model.AiInsightTone
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.moneyText
import java.util.Locale
import kotlin.math.abs

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository
) : ViewModel() {

    private fun buildLocalInsights(records: List<RecordItem>, budget: BudgetOverview): List<AiInsightCard> {
        val expenseRecords = records.filter { it.type == RecordType.EXPENSE }
        // Fewer than 4 records or fewer than 3 expenses returns only the fixed sample cards.
        if (records.size < 4 || expenseRecords.size < 3) {
            return listOf(
                AiInsightCard(
                    title = "账单样本不足",
                    metric = "再记几笔就能获得完整分析",
                    detail = "连续记录几天收支和备注后，AI 洞察会更准确。",
                    tone = AiInsightTone.NEUTRAL
                ),
                AiInsightCard(
                    title = "预算目标",
                    metric = budget.totalBudget?.let { "本月预算已设置为 ${moneyText(it)}" } ?: "还没有设置本月总预算",
                    detail = budget.totalBudget?.let { "继续记账后会自动判断预算风险。" } ?: "先去“我的”页面设置总预算，分析会更完整。",
                    tone = AiInsightTone.BUDGET
                ),
                AiInsightCard(
                    title = "继续记录",
                    metric = "备注越完整，洞察越贴近真实消费",
                    detail = "试着写上商户、地点和用途，后续分析会更贴近你的消费习惯。",
                    tone = AiInsightTone.POSITIVE
                )
            )
        }

        // A zero or negative expense sum falls back to 1.0 so the share below never divides by
        // zero.
        val expenseTotal = expenseRecords.sumOf { it.amount }.takeIf { it > 0 } ?: 1.0
        val topCategory = expenseRecords
            .groupBy { it.categoryName ?: "未分类" }
            .maxByOrNull { (_, items) -> items.sumOf { record -> record.amount } }
        val topCategoryAmount = topCategory?.value?.sumOf { record -> record.amount } ?: 0.0
        // The floor of 1 keeps a tiny share from showing as 0%. For example, 30 out of 200 gives
        // 15.
        val topCategoryRatio = ((topCategoryAmount / expenseTotal) * 100).toInt().coerceAtLeast(1)

        // Compare the last 7 days with the 7 days before them
        val now = System.currentTimeMillis()
        // 604_800_000 ms is 7 days. Records dated after now have a negative delta, so they count
        // in this week.
        val recentWeek = expenseRecords.filter { now - it.dateMillis < 604_800_000L }.sumOf { it.amount }
        val previousWeek = expenseRecords.filter {
            val delta = now - it.dateMillis
            delta >= 604_800_000L && delta < 604_800_000L * 2
        }.sumOf { it.amount }
        // The result is 0 when the previous week has no spending. For example, 200 then 150 gives
        // -25, and the card shows it without the sign.
        val growthPercent = if (previousWeek <= 0) 0 else ((recentWeek - previousWeek) / previousWeek * 100).toInt()

        // Equal totals count as an improvement and show a 0% drop.
        val spendingCard = if (previousWeek > 0 && recentWeek <= previousWeek) {
            AiInsightCard(
                title = "进展良好",
                metric = "近 7 天支出下降 ${abs(growthPercent)}%",
                detail = "近期消费更稳了，继续保持当前节奏。",
                tone = AiInsightTone.POSITIVE
            )
        } else {
            AiInsightCard(
                title = "高消费警报",
                metric = if (previousWeek > 0) "近 7 天支出上升 ${abs(growthPercent)}%" else "最近支出开始集中增加",
                detail = "建议优先回看高频支出分类，压住非必要开销。",
                tone = AiInsightTone.WARNING
            )
        }

        val budgetCard = when {
            budget.totalBudget == null -> AiInsightCard(
                title = "预算目标",
                metric = "还没有设置本月预算",
                detail = "设置后可以自动判断剩余额度和预警风险。",
                tone = AiInsightTone.BUDGET
            )

            (budget.totalRemain ?: 0.0) >= 0.0 -> AiInsightCard(
                title = "预算目标",
                metric = "已用月预算 ${"%.0f".format(budget.totalUsedRate * 100)}%",
                detail = "本月还可以支出 ${moneyText(budget.totalRemain ?: 0.0)}。",
                tone = AiInsightTone.BUDGET
            )

            else -> AiInsightCard(
                title = "预算警报",
                metric = "已超预算 ${moneyText(abs(budget.totalRemain ?: 0.0))}",
                detail = "建议优先控制高频支出分类，避免继续扩大超额。",
                tone = AiInsightTone.WARNING
            )
        }

        return listOf(
            AiInsightCard(
                title = "高消费提醒",
                metric = "${topCategory?.key ?: "当前"}支出占比达到 $topCategoryRatio%",
                detail = "这一类已花费 ${moneyText(topCategoryAmount)}，可以单独关注后续变化。",
                tone = AiInsightTone.WARNING
            ),
            spendingCard,
            budgetCard
        )
    }

    suspend fun saveRecord(
        context: Context? = null,
        id: Long?,
        type: RecordType,
        amountText: String,
        categoryId: Long,
        note: String,
        dateMillis: Long,
        imageUri: String?
    ): Result<Unit> {
        val amount = amountText.toDoubleOrNull()
            ?: return Result.failure(IllegalArgumentException("金额必须是数字"))
        if (amount <= 0) return Result.failure(IllegalArgumentException("金额不能为空"))
        if (note.length > 50) return Result.failure(IllegalArgumentException("备注最多 50 个字"))
        if (categoryId <= 0) return Result.failure(IllegalArgumentException("请选择分类"))
        return runCatching {
            val entity = RecordEntity(
                id = id ?: 0,
                type = type,
                // Round to two decimals before storing
                amount = String.format(Locale.US, "%.2f", amount).toDouble(),
                categoryId = categoryId,
                note = note,
                dateMillis = dateMillis,
                proofImageUri = imageUri
            )
            // A null id means a new record, which is inserted with id 0. Any other id updates that
            // row.
            if (id == null) {
                ledgerRepository.insertRecord(entity)
            } else {
                ledgerRepository.updateRecord(entity)
            }
            // These refreshes run only after the write returns. Any exception from the write or
            // the refreshes comes back as a failed Result.
            refreshStats()
            refreshBudget()
            refreshLocalInsightsOnly()
            scheduleSnapshotSync(context)
        }
    }

}
