/*
 * Passes the home-balance switch value and context to the view model.
 */
package com.calnovan.ledgerpro.ui

import android.content.Context

internal suspend fun saveHomeBalance(model: LedgerViewModel, checked: Boolean, context: Context) {
    model.setShowHomeBalance(checked, context)
}
