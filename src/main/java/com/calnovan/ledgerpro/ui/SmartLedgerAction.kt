/*
 * Closed set of results for a smart-ledger request, each with a message; NeedMoreAmount and
 * NeedCategoryCreate also carry the SmartLedgerDraft.
 */
package com.calnovan.ledgerpro.ui

/**
 * Sealed, so a when over it must handle all five cases or use else.
 */
sealed interface SmartLedgerAction {
    data class Guidance(
        val message: String
    ) : SmartLedgerAction

    data class Saved(
        val message: String
    ) : SmartLedgerAction

    data class NeedMoreAmount(
        val message: String,
        val draft: SmartLedgerDraft
    ) : SmartLedgerAction

    data class NeedCategoryCreate(
        val message: String,
        val draft: SmartLedgerDraft
    ) : SmartLedgerAction

    data class Error(
        val message: String
    ) : SmartLedgerAction
}
