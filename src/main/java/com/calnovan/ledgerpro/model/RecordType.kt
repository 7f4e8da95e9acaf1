package com.calnovan.ledgerpro.model

/**
 * 记录类型。
 */
enum class RecordType { INCOME, EXPENSE }
