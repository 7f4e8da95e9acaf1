/*
 * Flips home balance visibility by sending the negated current state value to the view model.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import androidx.compose.runtime.State

/**
 * 首页余额显隐切换。
 */
internal suspend fun toggleHomeBalance(viewModel: LedgerViewModel, showHomeBalance: State<Boolean>, context: Context) {
    viewModel.setShowHomeBalance(!showHomeBalance.value, context)
}
