/*
 * Writes the daily motto and its date string in one edit so the two stay paired.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.saveDailyMottoPrefs(text: String, date: String) {
    this[Keys.dailyMotto] = text
    this[Keys.dailyMottoDate] = date
}
