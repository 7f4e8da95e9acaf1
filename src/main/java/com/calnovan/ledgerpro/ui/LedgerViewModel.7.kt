package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.data.local.RecordEntity
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class LedgerViewModel(
    private val ledgerRepository: LedgerRepository
) : ViewModel() {
    /**
     * The stop timeout keeps the upstream alive across brief unsubscribes, so a quick resubscribe
     * reuses it.
     */
    private val categories: StateFlow<List<CategoryEntity>> = ledgerRepository.observeCategories()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(DEFAULT_STOP_TIMEOUT_MILLIS),
            initialValue = emptyList()
        )

    suspend fun getRecord(id: Long): RecordEntity? = ledgerRepository.getRecord(id)

    suspend fun deleteRecord(id: Long, context: Context) {
        // Refreshes follow the delete so they no longer count the removed record; sync is
        // scheduled last, after local state is current.
        ledgerRepository.deleteRecord(id)
        refreshStats()
        refreshBudget()
        refreshLocalInsightsOnly()
        scheduleSnapshotSync(context)
    }

    suspend fun addCategory(
        name: String,
        icon: String,
        parentId: Long? = null,
        nodeType: String = "ITEM"
    ): Result<Unit> {
        val trimmed = name.trim()
        // Whitespace-only names are rejected because the check runs after trimming.
        if (trimmed.isBlank()) {
            return Result.failure(IllegalArgumentException("分类名称不能为空"))
        }
        ledgerRepository.addCategory(
            name = trimmed,
            icon = icon,
            parentId = parentId,
            nodeType = nodeType
        )
        refreshStats()
        refreshBudget()
        return Result.success(Unit)
    }

    suspend fun resetCategoriesToDefaults(): Result<Unit> {
        // Refreshes run only on success; a failure is returned without touching derived data.
        return ledgerRepository.resetCategoriesToDefaults().onSuccess {
            refreshStats()
            refreshBudget()
            refreshLocalInsightsOnly()
        }
    }

    // Reuses an existing category matching the name before creating a new one.
    private suspend fun addCategoryAndReturnId(
        name: String,
        icon: String,
        parentId: Long? = null
    ): Result<Long> {
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            return Result.failure(IllegalArgumentException("分类名称不能为空"))
        }
        // Lookup reads the cached snapshot, which stays empty until observeCategories first emits;
        // until then no match is found and a new category is always created.
        SmartLedgerSupport.resolveCategory(
            categories = categories.value,
            category = name,
            item = name
        )?.let {
            // A reused category adds no row, so the refreshes are skipped.
            return Result.success(it.id)
        }
        val id = ledgerRepository.addCategory(
            name = trimmed,
            icon = icon,
            parentId = parentId,
            nodeType = "ITEM"
        )
        refreshStats()
        refreshBudget()
        return Result.success(id)
    }

    suspend fun updateCategory(category: CategoryEntity): Result<Unit> {
        val trimmed = category.name.trim()
        if (trimmed.isBlank()) {
            return Result.failure(IllegalArgumentException("分类名称不能为空"))
        }
        ledgerRepository.updateCategory(category.copy(name = trimmed))
        refreshStats()
        refreshBudget()
        return Result.success(Unit)
    }

    suspend fun deleteCategory(category: CategoryEntity): Result<Unit> {
        // Stats and budget refresh even when deletion fails; the repository's result is passed
        // back unchanged.
        val result = ledgerRepository.deleteCategory(category)
        refreshStats()
        refreshBudget()
        return result
    }

}
