/*
 * Wraps the local data section in an AppCard so it can sit in a lazy list as one item, and passes
 * both launchers through unchanged.
 */
package com.calnovan.ledgerpro.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LocalDataItem(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    AppCard {
        LocalDataCardContent(
            exportLauncher = exportLauncher,
            importLauncher = importLauncher,
        )
    }
}
