package com.calnovan.ledgerpro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.dateTimeText
import com.calnovan.ledgerpro.util.isItemCategory
import com.calnovan.ledgerpro.util.moneyText
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class LedgerViewModel : ViewModel() {
    private val categoryDao = ledgerDatabase.categoryDao

    /**
     * Eagerly collects from creation, so categories.value is an empty list until the first
     * database emission.
     */
    val categories: StateFlow<List<CategoryEntity>> = categoryDao.observeCategories()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Asks the AI for a ledger intent from an image, turns it into a draft and saves it.
    suspend fun processImageLedger(imageDataUrl: String): Result<String> {
        // Every error(...) below becomes a failed Result whose message is the text passed to it.
        return runCatching {
            val client = getAiClient()
            val categoryNames = categories.value.filter { it.isItemCategory() }.map { it.name }
            val parsed = client.extractIntentFromImage(imageDataUrl, categoryNames)
                ?: error("暂时没有识别到账单内容")

            // Only an explicit false rejects the image; a null isLedger still goes on to the
            // amount checks.
            if (parsed.isLedger == false) {
                error("这张图片看起来不是账单或支付截图，请换一张更清晰的票据图片。")
            }
            val normalized = SmartLedgerSupport.normalizeIntent(parsed.note ?: "", parsed, null)
            val amount = normalized.amount
                ?: error("没有识别到有效金额")
            // Zero and negative amounts are rejected just like a missing one.
            if (amount <= 0) {
                error("没有识别到有效金额")
            }
            val category = SmartLedgerSupport.resolveCategory(
                categories = categories.value,
                aiCategoryName = normalized.categoryName,
                rawText = normalized.rawText
            ) ?: run {
                val suggestion = SmartLedgerSupport.suggestCategory(normalized.categoryName, normalized.rawText)
                    ?: error("没有找到合适分类，请补充更明确的交易内容。")
                val createdId = addCategoryAndReturnId(suggestion.first, suggestion.second, suggestion.third)
                    .getOrThrow()
                // The eagerly shared category list may not yet hold the new row, so a local entity
                // with the returned id stands in.
                categories.value.firstOrNull { it.id == createdId }
                    ?: CategoryEntity(createdId, suggestion.first, suggestion.second)
            }
            // With no recognised time, the record is dated at the moment of saving.
            val occurredAtMillis = normalized.timeMillis ?: System.currentTimeMillis()
            val action = saveDraft(
                normalized.copy(categoryName = category.name),
                category.id,
                occurredAtMillis
            )
            // Any action other than Saved or Error counts as a failure.
            when (action) {
                is SmartLedgerAction.Saved -> action.message
                is SmartLedgerAction.Error -> error(action.message)
                else -> error("票据记账失败")
            }
        }
    }

    private suspend fun saveDraft(
        draft: SmartLedgerDraft,
        categoryId: Long,
        occurredAtMillis: Long
    ): SmartLedgerAction {
        // The amount goes in as two-decimal text, e.g. 12.5 becomes "12.50".
        val result = saveRecord(
            type = draft.type,
            amountText = "%.2f".format(draft.amount ?: 0.0),
            categoryId = categoryId,
            remark = draft.note,
            occurredAtMillis = occurredAtMillis
        )
        return if (result.isSuccess) {
            SmartLedgerAction.Saved(
                message = buildString {
                    append("已完成记账：")
                    append(if (draft.type == RecordType.INCOME) "收入" else "支出")
                    append(" ")
                    append((draft.amount ?: 0.0).moneyText())
                    append("，分类 ")
                    append(draft.categoryName ?: "未分类")
                    append("，时间 ")
                    append(occurredAtMillis.dateTimeText())
                    append("。")
                }
            )
        } else {
            SmartLedgerAction.Error(result.exceptionOrNull()?.message ?: "记账失败，请稍后重试")
        }
    }
}
