/*
 * Writes the reminder on/off flag as 1 or 0, plus its hour and minute, in a single preferences
 * edit.
 */
package com.calnovan.ledgerpro.data.repo

import androidx.datastore.preferences.core.MutablePreferences

import com.calnovan.ledgerpro.data.repo.SettingsRepository.Keys

internal fun MutablePreferences.setReminderPrefs(enabled: Boolean, hour: Int, minute: Int) {
    this[Keys.reminderEnabled] = if (enabled) 1 else 0
    this[Keys.reminderHour] = hour
    this[Keys.reminderMinute] = minute
}
