/*
 * Keeps all of the page's transient state in remembered MutableState holders. It hands the holders
 * themselves, not their values, to the item composables and action objects, which read and write
 * them. The account item is always listed, and the profile, sync and danger items only while a
 * session exists. Items open dialogs by setting boolean flags, and the dialogs are drawn after the
 * list. Long actions report progress through the shared loading and loadingText pair that drives
 * the single loading dialog at the end.
 */
package com.calnovan.ledgerpro.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * Route "settings/account": e-mail code sign-in while signed out; profile, sync and account
 * management while signed in, with their confirm dialogs and the loading overlay.
 */
@Composable
fun AccountSettingsScreen(viewModel: LedgerViewModel, nav: NavHostController, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen whenever the session or name changes. The State objects
    // are passed down unread, so each item reads the latest value itself.
    val accountSession = viewModel.accountSession.collectAsState()
    val displayName = viewModel.displayName.collectAsState()

    // These use remember, not rememberSaveable, so typed input and open dialogs are lost when the
    // activity is recreated.
    val emailInput = remember { mutableStateOf("") }
    val verifyCodeInput = remember { mutableStateOf("") }
    val lastSentEmail = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val loadingText = remember { mutableStateOf("") }
    val nicknameEdit = remember { mutableStateOf("") }
    val showNicknameDialog = remember { mutableStateOf(false) }
    val showRestoreDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showCloudClearDialog = remember { mutableStateOf(false) }

    // GetContent hands back null when the picker is dismissed, so only a chosen image starts the
    // upload. The upload runs in the screen's scope and is cancelled if the screen leaves
    // composition.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { AvatarUploadAction(context, uri, viewModel, loading, loadingText)() }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenContentPadding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { AccountSettingsHeaderItem(nav) }
        item {
            AccountSettingsAccountItem(
                accountSession, emailInput, verifyCodeInput, scope, viewModel, context,
                loading, loadingText, lastSentEmail, displayName
            )
        }
        // Read inside the list builder, so signing in or out rebuilds the list and adds or drops
        // the three items.
        if (accountSession.value != null) {
            item { AccountSettingsProfileItem(avatarLauncher, accountSession, displayName, showNicknameDialog) }
            item { AccountSettingsSyncItem(scope, viewModel, context, loading, loadingText, showRestoreDialog) }
            item { with(AccountDangerItem(showLogoutDialog, showCloudClearDialog)) { AccountDangerItem() } }
        }
    }

    if (showNicknameDialog.value) {
        // Starts from the current nickname each time the dialog opens.
        LaunchedEffect(Unit) { nicknameEdit.value = accountSession.value?.nickname ?: displayName.value }
        // Save does not clear showNicknameDialog itself. The flag is handed to the action, so the
        // dialog stays open until that flag is reset.
        AlertDialog(
            onDismissRequest = { showNicknameDialog.value = false },
            title = { Text("修改昵称") },
            text = { SettingsTextField("昵称", nicknameEdit.value) { nicknameEdit.value = it } },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        AccountProfileUpdateAction(viewModel, context, loading, loadingText, nicknameEdit, showNicknameDialog)()
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showNicknameDialog.value = false }) { Text("取消") } },
        )
    }
    if (showRestoreDialog.value) {
        // Unlike the nickname and cloud-clear dialogs, the restore and logout dialogs clear their
        // own flag before their action starts.
        AlertDialog(
            onDismissRequest = { showRestoreDialog.value = false },
            title = { Text("从云端恢复") },
            text = { Column { RestoreCloudDialogText.invoke(this) } },
            confirmButton = {
                TextButton(onClick = {
                    showRestoreDialog.value = false
                    scope.launch { RestoreCloudAction(viewModel, context, loading, loadingText)() }
                }) { Text("确认恢复") }
            },
            dismissButton = { TextButton(onClick = { showRestoreDialog.value = false }) { Text("取消") } },
        )
    }
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("退出云端账户") },
            text = { Text("退出后会自动切回本地存储，本地账本会保留。") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog.value = false
                    scope.launch { LogoutAccountAction(viewModel, context, nav)() }
                }) { Text("确认退出") }
            },
            dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text("取消") } },
        )
    }
    if (showCloudClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showCloudClearDialog.value = false },
            title = { Text("清除云端数据") },
            text = { Text("将删除该邮箱在云端的资料、头像、快照和验证码记录，并切回本地存储。本地账本会保留。") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog flag goes to clearCloudAccountData, so the dialog stays shown
                        // until that flag is reset.
                        clearCloudAccountData(viewModel, context, nav, loading, loadingText, showCloudClearDialog)
                    }
                }) { Text("确认清除") }
            },
            dismissButton = { TextButton(onClick = { showCloudClearDialog.value = false }) { Text("取消") } },
        )
    }
    // Drawn after the list and dialogs; it draws nothing while loading is false.
    AppLoadingDialog(loading.value, loadingText.value)
}
