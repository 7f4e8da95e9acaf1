/*
 * Body text for the cloud-restore dialog, advising anyone with unsynced local edits to upload them
 * manually before restoring. It uses the onSurfaceVariant colour with bodyMedium type, like the
 * other dialog texts.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RestoreCloudDialogText {

    @Composable
    fun invoke(scope: ColumnScope) {
                Text(
                        text = "如果本地也有尚未同步的修改，建议先手动上传再恢复。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                )
    }
}
