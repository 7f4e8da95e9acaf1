/*
 * Maps RecordType to its enum name and back, so Room stores the type as text that the DAO's
 * 'INCOME' and 'EXPENSE' filters compare against.
 */
package com.calnovan.ledgerpro.data.local

import androidx.room.TypeConverter
import com.calnovan.ledgerpro.model.RecordType

class Converters {
    @TypeConverter
    fun toType(value: String): RecordType = RecordType.valueOf(value)

    @TypeConverter
    fun fromType(type: RecordType): String = type.name
}
