/*
 * Renders the privacy policy and user agreement heading, noting local-first bookkeeping with cloud
 * sync after login. A body line follows, saying use of the app means agreeing to store local and
 * cloud account information.
 */
package com.calnovan.ledgerpro.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PrivacyPolicySection {

    @Composable
    fun invoke(scope: ColumnScope) {
        SectionTitle(
            "隐私政策与用户协议",
            "当前版本为本地优先记账，登录后可使用云端同步。",
        )
                Text(
                        text = "使用本应用即表示你同意以记账体验为目的保存本地与云端账户信息。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                )
    }
}
