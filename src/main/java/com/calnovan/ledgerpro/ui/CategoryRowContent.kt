/*
 * Draws the card body for one category group: a header row with the group's avatar, name, child
 * count and add/edit/delete buttons, then one row per child category whose parentId matches the
 * group's id. Each button's click handler is an action object built from the group or child and
 * kept with remember. The editor actions all receive the same caller-owned editor state holders,
 * so every row opens one shared editor. Delete and move actions get the coroutine scope, context
 * and view model instead.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Card body for one category group: the group header with its actions, followed by its child categories.
 */
internal class CategoryRowContent(
    private val children: List<com.calnovan.ledgerpro.data.local.CategoryEntity>,
    private val group: com.calnovan.ledgerpro.data.local.CategoryEntity,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val viewModel: LedgerViewModel,
    private val editingCategory: MutableState<com.calnovan.ledgerpro.data.local.CategoryEntity?>,
    private val nodeType: MutableState<String>,
    private val selectedParentId: MutableState<Long?>,
    private val categoryName: MutableState<String>,
    private val categoryEmoji: MutableState<String>,
    private val categoryIconKey: MutableState<String>,
    private val showEditor: MutableState<Boolean>,
    private val usageMap: Map<Long, com.calnovan.ledgerpro.model.CategoryUsageItem>,
    private val groups: List<com.calnovan.ledgerpro.data.local.CategoryEntity>
) {
    /**
     * Called with the card's ColumnScope, so the header and child rows stack in the caller's
     * column.
     */
    @Composable
    operator fun invoke(appCard: ColumnScope) {
        run {
            // 大分类头部
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CategoryAvatar(group.iconKey)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        Text(group.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                        // The children list is filtered here, so it may also hold other groups'
                        // children. For example, with five entries of which three have parentId
                        // equal to group.id, this shows 3.
                        Text(
                            "${children.count { it.parentId == group.id }} 个小分类",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Only a change of group rebuilds this action. The state holders it captured
                    // on the first composition stay in use while the group stays equal.
                    val addAction = androidx.compose.runtime.remember(group) {
                        OpenItemEditorAction(group, editingCategory, nodeType, selectedParentId, categoryName, categoryEmoji, categoryIconKey, showEditor)
                    }
                    SmallIconButtonV2(Icons.Default.Add, onClick = addAction)
                    val editAction = androidx.compose.runtime.remember(group) {
                        OpenGroupEditorAction(group, editingCategory, nodeType, selectedParentId, categoryName, categoryEmoji, categoryIconKey, showEditor)
                    }
                    SmallIconButtonV2(Icons.Default.Edit, onClick = editAction)
                    // Keyed on every captured value, so a new scope, context, view model or group
                    // gives a fresh delete action.
                    val deleteAction = androidx.compose.runtime.remember(scope, context, viewModel, group) {
                        DeleteCategoryLaunch(scope, context, viewModel, group)
                    }
                    SmallIconButtonV2(Icons.Default.DeleteOutline, MaterialTheme.colorScheme.error, deleteAction)
                }
            }

            // 小分类列表
            children.filter { it.parentId == group.id }.forEach { child ->
                val childUsage = usageMap[child.id]
                // These remember calls run inside a loop, so they are matched by position. Keying
                // on child rebuilds the action when a different child lands in the same position
                // after the list changes.
                val childEditAction = androidx.compose.runtime.remember(child) {
                    OpenChildEditorAction(child, editingCategory, nodeType, selectedParentId, categoryName, categoryEmoji, categoryIconKey, showEditor)
                }
                val childDeleteAction = androidx.compose.runtime.remember(scope, context, viewModel, child) {
                    DeleteCategoryLaunch(scope, context, viewModel, child)
                }
                // Move gets the same launch inputs as delete but no editor state, so moving a
                // child never opens the editor.
                val childMoveAction = androidx.compose.runtime.remember(scope, context, viewModel, child) {
                    ChildCategoryMoveAction(scope, context, viewModel, child)
                }
                // A missing usageMap entry reaches the row as null usage. The full groups list is
                // passed along, presumably as the choices for moving a child.
                ChildCategoryRowV2(
                    child = child,
                    usage = childUsage,
                    groups = groups,
                    onEdit = childEditAction,
                    onDelete = childDeleteAction,
                    onMove = childMoveAction
                )
            }
        }
    }
}
