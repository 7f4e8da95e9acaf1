/*
 * Builds the account-management card for a settings lazy list, with a logout row and a cloud-data
 * clearing row. Neither row acts directly: each only sets a shared MutableState flag to true, so
 * the code observing those flags must show the matching confirmation dialog and reset the flag.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccountDangerItem(
    private val showLogoutDialog: MutableState<Boolean>,
    private val showCloudClearDialog: MutableState<Boolean>
) {
@Composable
internal fun LazyItemScope.AccountDangerItem() {
    AppCard {
        SectionTitle(
            "账号管理",
            "退出登录或清除当前邮箱的云端数据。"
        )
        SettingsDetailRow(
            title = "退出登录",
            subtitle = "退出后会自动切回本地存储，但不会删除本地账本。",
            icon = Icons.AutoMirrored.Filled.ExitToApp,
            onClick = { showLogoutDialog.value = true }
        )
        // The error tint marks this row as destructive, unlike the logout row.
        SettingsDetailRow(
            title = "云端数据",
            subtitle = "删除该邮箱的资料、头像、快照和验证码记录。",
            icon = Icons.Default.DeleteOutline,
            tint = MaterialTheme.colorScheme.error,
            onClick = { showCloudClearDialog.value = true }
        )
    }
}
}
