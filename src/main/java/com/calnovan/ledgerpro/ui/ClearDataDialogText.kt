/*
 * Fixed body text for the clear-data dialog. It advises exporting a local backup first if current
 * data should be kept, and uses the onSurfaceVariant colour with bodyMedium type.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ClearDataDialogText {

    @Composable
    fun invoke(scope: ColumnScope) {
        Text(
            text = "如果你还想保留当前数据，建议先导出一份本地备份再执行清除。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
