/*
 * Stores the supplied month key as the budget alert month, replacing the previous value in the
 * MutablePreferences.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal class SettingsRepositoryMarkBudgetAlertMonth(
    private val monthKey: String
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.budgetAlertMonth] = monthKey
    }
}
