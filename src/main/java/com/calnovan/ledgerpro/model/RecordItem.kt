package com.calnovan.ledgerpro.model

/**
 * @property id 账目记录 ID。
 * @property type 记录类型，收入或支出。
 * @property amount 账目金额。
 * @property note 备注。
 * @property dateMillis 账目日期的毫秒时间戳。
 * @property imageUri 图片 URI。
 * @property categoryName 账目所属分类名称。
 * @property categoryIconKey 分类图标标识。
 */
data class RecordItem(
    val id: Long,
    val type: RecordType,
    val amount: Double,
    val note: String,
    val dateMillis: Long,
    val imageUri: String?,
    val categoryName: String?,
    val categoryIconKey: String?,
)
