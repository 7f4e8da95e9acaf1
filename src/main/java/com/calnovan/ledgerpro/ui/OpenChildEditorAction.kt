/*
 * Packages the handler for editing an existing subcategory as a callable object that forwards to
 * openEditor. It passes the child as the entity to edit, keeps the child's stored parentId as the
 * selected parent, and sets the node type to "ITEM". The editor therefore opens with the child's
 * name and icon key already filled in, under the parent the child already has.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.runtime.MutableState
import com.calnovan.ledgerpro.data.local.CategoryEntity

// Open child editor
internal class OpenChildEditorAction(
    private val child: CategoryEntity,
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
            group = child,
            parentId = child.parentId,
            targetType = "ITEM"
        )
    }
}
