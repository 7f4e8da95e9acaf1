/*
 * A row of the records table. id 0 lets Room generate the key, categoryId links to categories.id
 * in the DAO joins, and type is stored as its enum name.
 */
package com.calnovan.ledgerpro.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calnovan.ledgerpro.model.RecordType

@Entity(tableName = "records")
data class RecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: RecordType,
    val amount: Double,
    val categoryId: Long,
    val note: String = "",
    val dateMillis: Long,
    val imageUri: String? = null,
)
