package com.calnovan.ledgerpro.ui

import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.AccountSession
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.util.isItemCategory
import kotlinx.coroutines.flow.StateFlow

class LedgerViewModel(
    private val settingsRepository: SettingsRepository,
    private val categories: StateFlow<List<CategoryEntity>>,
    private val accountSession: StateFlow<AccountSession?>,
) : ViewModel() {
    private var lastSyncedSnapshotSignature: Int? = null

    suspend fun clearCloudAccountData(): Result<String> {
        val session = accountSession.value ?: return Result.failure(IllegalStateException("请先登录云端账户"))
        // The cloud wipe must succeed first; on failure the local session, storage mode and
        // auto-sync stay unchanged.
        getAuthClient().clearCloudAccountData(session.baseUrl, session.accessToken)
            .getOrElse { return Result.failure(it) }
        // Reset so a later sync does not compare against a snapshot of data that was just deleted.
        lastSyncedSnapshotSignature = null
        settingsRepository.clearAccountSession()
        settingsRepository.setStorageMode(StorageMode.LOCAL)
        settingsRepository.setAutoSyncEnabled(false)
        return Result.success("云端数据已清除，已切回本地存储")
    }

    suspend fun processSmartText(
        text: String,
        pendingDraft: SmartLedgerDraft? = null,
    ): SmartLedgerAction {
        val input = text.trim()
        if (input.isBlank()) {
            return SmartLedgerAction.Guidance("请输入一笔交易信息，例如“昨天下午两点在汉堡王花了 20 元”。")
        }

        // The earlier message goes first so a follow-up reads as one entry, e.g. "午饭" + "25 元"
        // becomes "午饭 25 元".
        val mergedInput = listOfNotNull(pendingDraft?.rawText, input).joinToString(" ").trim()
        // If the AI call fails, intent is null and only the local rules decide.
        val intent = runCatching {
            getAiClient().extractIntent(
                userText = mergedInput,
                availableCategories = categories.value.filter { it.isItemCategory() }.map { it.name },
            )
        }.getOrNull()

        val draft = SmartLedgerSupport.normalizeIntent(mergedInput, intent, pendingDraft)
        // An explicit "not a ledger" answer from the model or a failed local check both reject the input
        val looksLikeLedger = intent?.isLedger != false && SmartLedgerSupport.looksLikeLedger(mergedInput)
        // With a pending draft the input is a reply to an earlier question, so it is never
        // rejected here.
        if (!looksLikeLedger && pendingDraft == null) {
            return SmartLedgerAction.Guidance("您说的好像不是账单内容，请告诉我金额、时间、商户或分类，例如“今天午饭 25 元”。")
        }

        // A missing amount counts as 0, so zero and negative amounts both ask again and keep the
        // draft.
        val amount = draft.amount ?: 0.0
        if (amount <= 0.0) {
            val typeLabel = if (draft.type == RecordType.INCOME) "收入" else "支出"
            val categoryHint = draft.categoryName?.let { "，分类可能是“$it”" }.orEmpty()
            return SmartLedgerAction.NeedMoreAmount(
                message = "我已经识别到这是一笔$typeLabel$categoryHint，但还缺少金额。请直接回复金额，例如“20 元”。",
                pendingDraft = draft,
            )
        }

        val resolvedCategory = SmartLedgerSupport.resolveCategory(
            categories = categories.value,
            categoryName = draft.categoryName,
            rawText = mergedInput,
        )
        if (resolvedCategory == null) {
            val suggested = SmartLedgerSupport.suggestCategory(draft.categoryName, mergedInput)
            if (suggested != null) {
                // The pending draft carries the suggested name and icon into the confirm step.
                val pending = draft.copy(
                    categoryName = suggested.first,
                    categoryIcon = suggested.second,
                )
                return SmartLedgerAction.NeedCategoryCreate(
                    message = "当前还没有“${suggested.first}”这个分类。要现在创建它并继续自动记账吗？回复“是”或“否”即可。",
                    pendingDraft = pending,
                )
            }
            return SmartLedgerAction.Guidance("我还没判断出合适分类。你可以告诉我这笔消费更像餐饮、交通、购物，或者直接说想创建的新分类名。")
        }

        val date = draft.timeMillis ?: System.currentTimeMillis()
        return saveDraft(
            draft = draft.copy(categoryName = resolvedCategory.name),
            categoryId = resolvedCategory.id,
            dateMillis = date,
        )
    }

    suspend fun confirmCreateCategory(draft: SmartLedgerDraft): Result<String> {
        // The suggestion is computed again from the draft; its third value is the parent id.
        val suggested = SmartLedgerSupport.suggestCategory(draft.categoryName, draft.rawText)
            ?: return Result.failure(IllegalArgumentException("还没有足够信息创建分类"))
        val categoryId = addCategoryAndReturnId(
            name = suggested.first,
            icon = suggested.second,
            parentId = suggested.third,
        ).getOrElse { return Result.failure(it) }
        val saved = saveDraft(
            draft.copy(categoryName = suggested.first),
            categoryId,
            draft.timeMillis ?: System.currentTimeMillis(),
        )
        // Only a Saved action counts as success.
        return when (saved) {
            is SmartLedgerAction.Saved -> Result.success(saved.message)
            is SmartLedgerAction.Error -> Result.failure(IllegalStateException(saved.message))
            else -> Result.failure(IllegalStateException("创建分类后记账失败"))
        }
    }

}
