/*
 * Body text for the reset-categories dialog, stating that no bills are deleted and only records
 * whose category cannot be found move into the default "杂项". It is styled like the other dialog
 * texts.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ResetCategoriesDialogText {

    @Composable
    fun invoke(scope: ColumnScope) {
        Text(
            text = "这个操作不会删除账单，只会把找不到对应分类的记录归入默认“杂项”。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
