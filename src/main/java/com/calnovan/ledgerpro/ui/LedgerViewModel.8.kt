package com.calnovan.ledgerpro.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository
import com.calnovan.ledgerpro.model.SmartChatEntry
import com.calnovan.ledgerpro.model.ThemeMode
import com.calnovan.ledgerpro.util.monthKey
import kotlinx.coroutines.flow.StateFlow

// This file shows one part of the LedgerViewModel class: category moves, budget,
// import/export, theme and reminder settings, and smart chat history handling.
// Members used here but declared in other parts of the class:
//   suspend fun refreshBudget()
//   private suspend fun refreshLocalInsightsOnly()
//   private suspend fun refreshStats()
//   fun scheduleSnapshotSync(context: Context? = null, delayMillis: Long = 0L)
class LedgerViewModel(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    private val categories: StateFlow<List<CategoryEntity>> = ledgerRepository.observeCategories()

    suspend fun moveCategory(categoryId: Long, newParentId: Long?): Result<Unit> {
        // Looks up the category in the latest cached list, so an id not yet emitted by the flow
        // fails here.
        val category = categories.value.firstOrNull { it.id == categoryId }
            ?: return Result.failure(IllegalArgumentException("未找到分类"))
        // Only non-group categories may be moved. The new parent id is stored as given and never
        // checked.
        if (category.nodeType == "GROUP") {
            return Result.failure(IllegalArgumentException("大类不能移动到其他分类下"))
        }

        ledgerRepository.updateCategory(category.copy(parentId = newParentId))
        refreshStats()
        refreshBudget()
        return Result.success(Unit)
    }

    suspend fun setTotalBudget(amountText: String, context: Context? = null): Result<Unit> {
        // Zero is accepted, so "0" clears the budget to nothing. Text such as "12.5" parses and an
        // empty string fails.
        val amount = amountText.toDoubleOrNull() ?: return Result.failure(IllegalArgumentException("预算金额格式错误"))
        if (amount < 0.0) return Result.failure(IllegalArgumentException("预算金额不能小于 0"))

        // -1 marks the total budget rather than a per-category one
        ledgerRepository.setBudget(monthKey(), -1L, amount)
        refreshBudget()
        refreshLocalInsightsOnly()
        scheduleSnapshotSync(context)
        return Result.success(Unit)
    }

    /**
     * Export leaves data unchanged, so nothing is refreshed or synced.
     */
    suspend fun exportData(context: Context, uri: Uri): Result<Unit> {
        return ledgerRepository.exportJson(context, uri)
    }

    /**
     * Refreshes and sync run even when the import fails, so the screens show whatever state the
     * import left behind. The import result is returned only after that.
     */
    suspend fun importData(context: Context, uri: Uri): Result<Unit> {
        val result = ledgerRepository.importJson(context, uri)
        refreshStats()
        refreshBudget()
        refreshLocalInsightsOnly()
        scheduleSnapshotSync(context)
        return result
    }

    suspend fun setTheme(mode: ThemeMode, context: Context? = null) {
        settingsRepository.setTheme(mode)
        scheduleSnapshotSync(context)
    }

    suspend fun setReminder(enabled: Boolean, hour: Int, minute: Int, context: Context? = null) {
        settingsRepository.setReminder(enabled, hour, minute)
        scheduleSnapshotSync(context)
    }

    suspend fun markPermissionAsked() {
        settingsRepository.markPermissionAsked()
    }

    /**
     * Saving history schedules no sync, unlike clearing it.
     */
    suspend fun saveSmartChatHistory(history: List<SmartChatEntry>) {
        ledgerRepository.saveSmartChatHistory(history)
    }

    suspend fun getSmartChatHistoryOnce(): List<SmartChatEntry> {
        return ledgerRepository.getSmartChatHistoryOnce()
    }

    suspend fun clearSmartChatHistory() {
        ledgerRepository.clearSmartChatHistory()
        scheduleSnapshotSync()
    }
}
