/*
 * Maps one budgets row: a limitAmount for one category in one month, with the unique index
 * permitting at most one row per monthKey and categoryId pair.
 */
package com.calnovan.ledgerpro.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "budgets",
    indices = [Index(value = ["monthKey", "categoryId"], unique = true)]
)
data class BudgetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val monthKey: String,
    val categoryId: Long,
    val limitAmount: Double
)
