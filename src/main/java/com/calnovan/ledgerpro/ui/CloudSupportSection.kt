/*
 * Renders a title and a subtitle saying cloud features are provided by Sealos, then the Sealos
 * icon row.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object CloudSupportSection {

    @Composable
    fun invoke(scope: ColumnScope) {
        SectionTitle(
            "云端支持",
            "当前云端能力由 Sealos 提供。",
        )
        AboutIconRow("sealos.svg", "Sealos")
    }
}
