/*
 * Logs out of the cloud account, then toasts that storage switched back to local without checking
 * any result, then pops back.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController

internal class LogoutAccountAction(
    private val viewModel: LedgerViewModel,
    private val context: Context,
    private val navController: NavHostController
) {
suspend operator fun invoke() {
    viewModel.logoutAccount()
    Toast.makeText(
        context,
        "已退出云端账户，已切回本地存储",
        Toast.LENGTH_SHORT
    ).show()
    navController.popBackStack()
}
}
