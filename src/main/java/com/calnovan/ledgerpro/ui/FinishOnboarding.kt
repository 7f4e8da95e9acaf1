/*
 * A private alias that passes its arguments straight through to completeOnboarding.
 */
package com.calnovan.ledgerpro.ui

private suspend fun finishOnboarding(viewModel: LedgerViewModel, onFinished: () -> Unit) = completeOnboarding(viewModel, onFinished)
