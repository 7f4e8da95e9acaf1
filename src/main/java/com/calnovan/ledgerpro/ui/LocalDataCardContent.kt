/*
 * Renders the local data tools section as a titled header above a row of two buttons. The buttons
 * hand off to the export and import launchers supplied by the caller. Whatever each launcher
 * returns is handled where it was registered, not here.
 */
package com.calnovan.ledgerpro.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LocalDataCardContent(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    SectionTitle(
        title = "本地工具",
        subtitle = "导入导出账本，保持本地数据可迁移。",
    )
    // Both buttons use weight(1f), so they split the row's width equally after the 10dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SecondaryButton(
            text = "导出数据",
            onClick = { exportLauncher.launch("sample-ledger-backup.json") },
            modifier = Modifier.weight(1f),
        )
        SecondaryButton(
            text = "导入数据",
            onClick = { importLauncher.launch(arrayOf("application/json")) },
            modifier = Modifier.weight(1f),
        )
    }
}
