/*
 * Saves the edited nickname through the view model behind a loading overlay with status text, then
 * reports the outcome in a toast.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AccountProfileUpdateAction(
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val loadingText: MutableState<String>,
    private val nicknameEdit: MutableState<String>,
    private val showNicknameDialog: MutableState<Boolean>
) {
suspend operator fun invoke() {
    loading.value = true
    loadingText.value = "正在更新账户资料…"
    val result = viewModel.updateAccountProfile(nickname = nicknameEdit.value)
    loading.value = false
    settingsToast(context, result, "资料已更新")
    // The dialog closes only on success, so after a failure the typed nickname stays for another
    // try.
    if (result.isSuccess) showNicknameDialog.value = false
}
}
