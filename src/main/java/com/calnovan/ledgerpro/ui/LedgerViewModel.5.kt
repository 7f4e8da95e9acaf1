package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.AiInsightCard
import com.calnovan.ledgerpro.model.BudgetOverview
import com.calnovan.ledgerpro.model.RecordItem
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.util.dateTimeText
import com.calnovan.ledgerpro.util.moneyText

class LedgerViewModel : ViewModel() {
    // 记录上一次已同步到云端快照的摘要签名。
    private var lastSyncedSnapshotSignature: Int? = null
    private val ledgerRepository: LedgerRepository
    private val settingsRepository: SettingsRepository

    /**
     * The signature changes only on a successful upload; a failure keeps the previous one.
     */
    private suspend fun uploadSnapshotInternal(
        session: AccountSession,
        encodedPayload: String,
    ): Result<String> {
        // 把快照上传到云端，并把上传结果和提示文案一起带回来。
        return getAuthClient().uploadSnapshot(
            baseUrl = session.baseUrl,
            accessToken = session.accessToken,
            encodedSnapshot = encodedPayload,
        ).map { response ->
            // 上传成功后记住这份快照签名。
            lastSyncedSnapshotSignature = CloudSyncSupport.signatureOf(encodedPayload)
            // A null server message falls back to the default success text.
            response.message ?: "云端同步成功"
        }
    }

    private suspend fun applyCloudSnapshot(
        context: Context,
        payloadText: String,
        session: AccountSession,
    ) {
        // 把云端快照真正写回本机数据库与偏好设置。
        val payload = ledgerRepository.decodePayload(payloadText)
        // Restore runs before ensureDefaultCategories, so missing default categories are added on
        // top of the restored data.
        ledgerRepository.restorePayload(context, payload)
        ledgerRepository.ensureDefaultCategories()
        // The settings backup is applied before the storage mode and auto sync are set, so CLOUD
        // and enabled auto sync override its values.
        payload.settings?.let { settingsRepository.applySettingsBackup(it) }
        // 写回后把存储模式切换为 CLOUD，并开启自动同步。
        settingsRepository.setStorageMode(StorageMode.CLOUD)
        settingsRepository.setAutoSyncEnabled(true)
        // 从云端拉下的数据视为已同步版本，记住其签名。
        lastSyncedSnapshotSignature = CloudSyncSupport.signatureOf(payloadText)
        refreshStats()
        refreshBudget()
        refreshLocalInsightsOnly()
        refreshAccountProfileInternal(session)
    }

    private suspend fun generateAiInsights(records: List<RecordItem>, budget: BudgetOverview): List<AiInsightCard> {
        val local = buildLocalInsights(records, budget)
        // With fewer than four records the AI call is skipped and only local insights are
        // returned.
        if (records.size < 4) return local

        val summary = buildString {
            append("当前时间：${dateTimeText(System.currentTimeMillis())}\n")
            append("最近账单：\n")
            records.forEachIndexed { index, item ->
                append("${index + 1}. ${dateTimeText(item.dateMillis)} / ")
                append(if (item.type == RecordType.INCOME) "收入" else "支出")
                append(" / ${moneyText(item.amount)} / 分类 ${item.categoryName ?: "未分类"}")
                if (item.note.isNotBlank()) append(" / 备注 ${item.note}")
                append("\n")
            }
            append("预算信息：\n")
            append("本月总预算：${budget.totalBudget?.let { moneyText(it) } ?: "未设置"}\n")
            append("本月总支出：${moneyText(budget.totalExpense)}\n")
            append("本月预算剩余：${budget.totalRemain?.let { moneyText(it) } ?: "未设置"}\n")
        }

        // A null result or fewer than three cards falls back to the local insights; any cards
        // beyond three are dropped.
        val aiOutput = getAiClient().generateInsights(summary)?.takeIf { it.size >= 3 } ?: return local
        return aiOutput.take(3)
    }
}
