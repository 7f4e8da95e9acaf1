/*
 * Builds a LedgerViewModel from the two repositories the factory holds, whatever model class is
 * requested.
 */
package com.calnovan.ledgerpro.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calnovan.ledgerpro.data.repo.LedgerRepository
import com.calnovan.ledgerpro.data.repo.SettingsRepository

class LedgerViewModelFactory(
    private val ledgerRepository: LedgerRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked because the generic type T is erased at runtime.
        @Suppress("UNCHECKED_CAST")
        return LedgerViewModel(ledgerRepository, settingsRepository) as T
    }
}
