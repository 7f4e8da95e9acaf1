/*
 * Holds ledger-entry fields beside rawText; type and note are always set, while the other fields
 * may be null.
 */
package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.model.RecordType

data class SmartLedgerDraft(
    val rawText: String,
    val amount: Double?,
    val type: RecordType,
    val categoryName: String?,
    val note: String,
    val iconKey: String?,
    val timeMillis: Long?,
    val timeText: String?
)
