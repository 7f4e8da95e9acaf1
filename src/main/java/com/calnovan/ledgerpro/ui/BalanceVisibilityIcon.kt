/*
 * Draws the small eye icon for the home balance toggle, picking the open or crossed-out eye from
 * the shared visibility state.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class BalanceVisibilityIcon(
    private val showHomeBalance: State<Boolean>,
) {
    @Composable operator fun invoke() {
        // Both choices read the state during composition, so the icon recomposes when it flips;
        // while the balance shows, the description names the hide action, and the reverse.
        Icon(
            imageVector = if (showHomeBalance.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
            contentDescription = if (showHomeBalance.value) "隐藏余额" else "显示余额",
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.92f),
        )
    }
}
