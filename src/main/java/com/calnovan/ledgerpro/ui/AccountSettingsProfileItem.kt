/*
 * Renders the profile card of a lazy settings list with two tappable rows: one opens the nickname
 * dialog by setting a shared flag, and the other starts the image picker through the given
 * launcher.
 */
package com.calnovan.ledgerpro.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calnovan.ledgerpro.model.AccountSession

@Composable
internal fun LazyItemScope.AccountSettingsProfileItem(
    avatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    accountSession: State<AccountSession?>,
    displayName: State<String>,
    showNicknameDialog: MutableState<Boolean>,
) {
    AppCard {
        SectionTitle(
            title = "资料",
            subtitle = "修改昵称与头像会同步更新到云端账户。",
        )
        SettingsDetailRow(
            title = "修改昵称",
            subtitle = "当前昵称：${accountSession.value?.nickname ?: displayName.value}",
            icon = Icons.Default.Edit,
        ) { showNicknameDialog.value = true }
        SettingsDetailRow(
            title = "更换头像",
            subtitle = "上传前会自动裁剪成正方形并压缩。",
            icon = Icons.Default.Image,
        ) { avatarLauncher.launch("image/*") }
    }
}
