/*
 * Maps the dark-mode switch to a theme and saves it.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context
import com.calnovan.ledgerpro.model.ThemeMode

internal suspend fun saveThemeMode(model: LedgerViewModel, checked: Boolean, context: Context) {
    // Unchecked gives LIGHT, so no other mode can be set here.
    val mode = if (checked) ThemeMode.DARK else ThemeMode.LIGHT
    model.setTheme(mode, context)
}
