/*
 * Plain row holder for a category's id, name, icon, tree position and transactionCount.
 */
package com.calnovan.ledgerpro.data.local

data class CategoryUsageRaw(
    val id: Long,
    val name: String,
    val iconKey: String,
    val transactionCount: Int,
    val parentId: Long?,
    val nodeType: String
)
