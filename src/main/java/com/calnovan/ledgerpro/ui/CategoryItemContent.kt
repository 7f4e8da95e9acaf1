package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.data.local.CategoryEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Item renderer for a lazy list: index picks the entry from items, while children, usageMap,
 * groups and the editor states go unchanged to every entry.
 */
internal class CategoryItemContent(
    private val items: List<CategoryEntity>,
    private val children: List<CategoryEntity>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: LedgerViewModel,
    private val editingCategory: MutableState<CategoryEntity?>,
    private val nodeType: MutableState<String>,
    private val selectedParentId: MutableState<Long?>,
    private val categoryName: MutableState<String>,
    private val categoryEmoji: MutableState<String>,
    private val categoryIconKey: MutableState<String>,
    private val showEditor: MutableState<Boolean>,
    private val usageMap: Map<Long, com.calnovan.ledgerpro.model.CategoryUsageItem>,
    private val groups: List<CategoryEntity>
) {
    /**
     * Renders the category at the given position inside an [AppCard].
     *
     * @param scope The receiver scope ([LazyItemScope]) used during composition.
     * @param index The index of the current item in the list.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so the lazy list's item count must equal
        // items.size.
        val item = items[index]
        AppCard {
            CategoryRowContent(children, item, scope, context, viewModel, editingCategory, nodeType, selectedParentId, categoryName, categoryEmoji, categoryIconKey, showEditor, usageMap, groups).invoke(this)
        }
    }
}
