/*
 * Finishes cloud login by passing the view model and callback to completeOnboarding.
 */
package com.calnovan.ledgerpro.ui

internal suspend fun cloudLoginCompletion(
    viewModel: LedgerViewModel,
    onFinished: () -> Unit
) {
    completeOnboarding(viewModel, onFinished)
}
