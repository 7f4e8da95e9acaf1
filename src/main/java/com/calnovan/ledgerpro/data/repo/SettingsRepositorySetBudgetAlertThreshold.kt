/*
 * Stores the budget alert threshold as its Double text form, so 0.8 becomes "0.8".
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.setBudgetAlertThresholdPrefs(value: Double) {
    this[Keys.budgetAlertThreshold] = value.toString()
}
