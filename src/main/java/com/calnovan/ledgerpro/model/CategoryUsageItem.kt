/*
 * Describes a category with its transaction count and an optional parent id.
 */
package com.calnovan.ledgerpro.model

data class CategoryUsageItem(
    val id: Long,
    val name: String,
    val iconKey: String,
    val transactionCount: Int,
    val parentId: Long? = null,
    val nodeType: String = "ITEM"
)
