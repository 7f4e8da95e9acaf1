/*
 * Renders the two add buttons of the category management list and defines openEditor, the shared
 * routine that loads the editor's state holders and then shows the editor. Both buttons call
 * openEditor with no entity to edit. The first asks for a "GROUP" with no parent. The second asks
 * for an "ITEM" whose parent is the first entry of groups. The caller owns every MutableState
 * passed in, so the editor reads whatever openEditor writes here.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnovan.ledgerpro.data.local.CategoryEntity

@Composable
fun LazyItemScope.CategoryManageButtonsItem(
    groups: List<CategoryEntity>,
    editingCategory: MutableState<CategoryEntity?>,
    nodeType: MutableState<String>,
    selectedParentId: MutableState<Long?>,
    categoryName: MutableState<String>,
    categoryEmoji: MutableState<String>,
    categoryIconKey: MutableState<String>,
    showEditor: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Adding a group does not read groups, so this button works even when the list is empty.
        PrimaryButton("新增大类", Modifier.weight(1f)) {
            openEditor(
                editingCategory, nodeType, selectedParentId,
                categoryName, categoryEmoji, categoryIconKey, showEditor,
                group = null, parentId = null, targetType = "GROUP"
            )
        }
        SecondaryButton("新增小类", Modifier.weight(1f)) {
            // New items default to the first group as their parent
            val defaultParent = groups.firstOrNull()
            // If groups is empty, defaultParent is null and the item editor opens with no parent
            // selected.
            openEditor(
                editingCategory, nodeType, selectedParentId,
                categoryName, categoryEmoji, categoryIconKey, showEditor,
                group = null, parentId = defaultParent?.id, targetType = "ITEM"
            )
        }
    }
}

/**
 * Passing an entity puts the editor in edit mode with that entity's name and icon key prefilled.
 * Passing null resets them to empty, so values left over from an earlier edit do not carry into a
 * new entry.
 */
internal fun openEditor(
    editingCategory: MutableState<CategoryEntity?>,
    nodeType: MutableState<String>,
    selectedParentId: MutableState<Long?>,
    categoryName: MutableState<String>,
    categoryEmoji: MutableState<String>,
    categoryIconKey: MutableState<String>,
    showEditor: MutableState<Boolean>,
    group: CategoryEntity? = null,
    parentId: Long? = null,
    targetType: String
) {
    editingCategory.value = group
    nodeType.value = targetType
    selectedParentId.value = parentId
    categoryName.value = group?.name ?: ""
    // With no entity, the emoji falls back to a fixed default rather than an empty string.
    categoryEmoji.value = group?.iconKey ?: "🧾"
    categoryIconKey.value = group?.iconKey ?: ""
    showEditor.value = true
}
