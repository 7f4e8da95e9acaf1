/*
 * Sets local storage mode first, then runs the shared onboarding completion with onFinished.
 */
package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.StorageMode

internal suspend fun completeLocalOnboarding(
    viewModel: LedgerViewModel,
    onFinished: () -> Unit
) {
    viewModel.setStorageMode(StorageMode.LOCAL)
    completeOnboarding(viewModel, onFinished)
}
