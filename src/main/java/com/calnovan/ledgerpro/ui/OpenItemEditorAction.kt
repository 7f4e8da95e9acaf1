/*
 * Acts as a callable click handler that opens the editor to add a new subcategory under a given
 * group, through openEditor. No entity is passed, so name and icon key start empty. The group's id
 * becomes the selected parent and the node type is "ITEM". Unlike the generic add button, the
 * parent is this group rather than the first group in the list.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.data.local.CategoryEntity

// Open item editor
internal class OpenItemEditorAction(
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
            group = null,
            parentId = group.id,
            targetType = "ITEM"
        )
    }
}
