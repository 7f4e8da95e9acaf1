/*
 * Acts as a callable click handler that opens the editor for an existing top-level category
 * through openEditor. The group becomes the entity being edited, with "GROUP" as the node type and
 * no parent. Name and icon key are prefilled from the group, and any previously selected parent is
 * cleared.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.data.local.CategoryEntity

// Open group editor
internal class OpenGroupEditorAction(
    private val group: CategoryEntity,
    private val editingCategory: MutableState<CategoryEntity?>,
    private val nodeType: MutableState<String>,
    private val selectedParentId: MutableState<Long?>,
    private val categoryName: MutableState<String>,
    private val categoryEmoji: MutableState<String>,
    private val categoryIconKey: MutableState<String>,
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openEditor(
            editingCategory = editingCategory,
            nodeType = nodeType,
            selectedParentId = selectedParentId,
            categoryName = categoryName,
            categoryEmoji = categoryEmoji,
            categoryIconKey = categoryIconKey,
            showEditor = showEditor,
            group = group,
            parentId = null,
            targetType = "GROUP"
        )
    }
}
