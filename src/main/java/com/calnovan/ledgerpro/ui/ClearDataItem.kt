/*
 * Builds the clear-data settings card as a lazy-list item. Its one row is enabled only while
 * accountSession holds null. Clicking the row only sets the shared showClearDialog flag to true,
 * and whatever reads that flag does the actual clearing.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calnovan.ledgerpro.model.AccountSession

internal class ClearDataItem(
    private val accountSession: State<AccountSession?>,
    private val showClearDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() = AppCard {
            SectionTitle("清除数据", "清空本地账单、预算、提醒缓存和智能记账历史。")
            // The subtitle, tint and enabled values all use the same null check. A non-null
            // session therefore disables the row, uses the neutral tint and shows the hint to
            // manage cloud data on the account page.
            SettingsDetailRow(
                title = "清除所有内容",
                subtitle = if (accountSession.value == null) "仅清空本地内容，登录云端时此功能会禁用。" else "登录云端后此功能已禁用，请到账户页管理云端数据。",
                icon = Icons.Default.DeleteOutline,
                tint = if (accountSession.value == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                enabled = accountSession.value == null,
                onClick = { showClearDialog.value = true }
            )
        }
}
