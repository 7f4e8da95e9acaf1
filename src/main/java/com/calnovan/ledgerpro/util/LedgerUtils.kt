/*
 * Shared helpers for a ledger app: they format money and times, map icon keys to Material icons
 * and labels, build a seed category tree, and turn a local day into epoch-millisecond ranges. The
 * builtinIconLabels map drives label lookup, the key list and the builtin check, while iconOf
 * keeps its own key list in a when. defaultCategories builds two levels: GROUP roots with the
 * ROOT_ ids and item children that point at them through parentId. Every range helper works in the
 * system zone and ends one millisecond before the next period starts, so its end is inclusive. The
 * picker helpers convert between the UTC midnight that a date picker uses and local days.
 */
package com.calnovan.ledgerpro.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalAtm
import androidx.compose.material.icons.filled.LocalDining
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalMall
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.model.RecordType

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Node type marking a category as a group rather than a selectable item
private const val GROUP = "GROUP"

/**
 * Ids of the eight top-level groups. In defaultCategories a child id follows 1Nxx, where N is the
 * root's last digit; for example 1203 sits under ROOT_EDUCATION (1002).
 */
const val ROOT_DAILY = 1001L
const val ROOT_EDUCATION = 1002L
const val ROOT_SOCIAL = 1003L
const val ROOT_HOME = 1004L
const val ROOT_MEDICAL = 1005L
const val ROOT_FUN = 1006L
const val ROOT_INCOME = 1007L
const val ROOT_OTHER = 1008L

/**
 * Negative, so it cannot clash with any seeded category id, since those are all positive.
 */
const val TOTAL_BUDGET_CATEGORY_ID = -1L

/**
 * The pattern groups thousands and keeps exactly two decimals, so 1234.5 becomes "1,234.50" and 0
 * becomes "0.00". Symbols come from the default locale.
 */
private val moneyFormat = DecimalFormat("#,##0.00")
/**
 * These SimpleDateFormat instances format in the default time zone that is in force when each
 * formatter is created.
 */
private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/**
 * Insertion order is kept, so builtinIconKeys lists the keys in exactly this order.
 */
private val builtinIconLabels = linkedMapOf(
    "dining" to "餐饮",
    "traffic" to "交通",
    "shopping" to "购物",
    "salary" to "工资",
    "entertainment" to "娱乐",
    "rent" to "居家",
    "medical" to "医疗",
    "travel" to "出行",
    "pet" to "宠物",
    "gift" to "人情",
    "book" to "书籍",
    "school" to "学业",
    "daily" to "日用",
    "takeout" to "外卖",
    "fee" to "手续费",
    "refund" to "退款",
    "bonus" to "奖金",
    "other" to "其他"
)

/**
 * The sign comes after the currency prefix, so -12.0 gives "¥-12.00".
 */
fun moneyText(value: Double): String = "¥${moneyFormat.format(value)}"
fun dateText(millis: Long): String = dateFormat.format(Date(millis))
fun timeText(millis: Long): String = timeFormat.format(Date(millis))
fun dateTimeText(millis: Long): String = dateTimeFormat.format(Date(millis))

/**
 * INCOME is green and every other RecordType is red. Both are ARGB values with full alpha.
 */
fun recordColor(type: RecordType): Color = Color(if (type == RecordType.INCOME) 0xFF4CD964 else 0xFFFF3B30)

/**
 * Null and unknown keys get the same Category icon as "other". A new key added to
 * builtinIconLabels also needs a branch here, or it will show that fallback icon.
 */
fun iconOf(key: String?): ImageVector = when (key) {
    "dining" -> Icons.Filled.LocalDining
    "traffic" -> Icons.Filled.DirectionsBus
    "shopping" -> Icons.Filled.ShoppingBag
    "school" -> Icons.Filled.School
    "entertainment" -> Icons.Filled.Movie
    "travel" -> Icons.Filled.Flight
    "book" -> Icons.Filled.AutoStories
    "pet" -> Icons.Filled.Pets
    "gift" -> Icons.Filled.CardGiftcard
    "rent" -> Icons.Filled.Home
    "medical" -> Icons.Filled.LocalHospital
    "salary" -> Icons.Filled.AttachMoney
    "bonus" -> Icons.Filled.Payments
    "daily" -> Icons.Filled.Storefront
    "takeout" -> Icons.Filled.LocalMall
    "fee" -> Icons.AutoMirrored.Filled.ReceiptLong
    "refund" -> Icons.Filled.LocalAtm
    "other" -> Icons.Filled.Category
    else -> Icons.Filled.Category
}

/**
 * An unknown key falls back to the same label that "other" maps to.
 */
fun iconLabelOf(key: String): String = builtinIconLabels[key] ?: "其他"

fun builtinIconKeys(): List<String> = builtinIconLabels.keys.toList()

/**
 * A null key gives false, because the map holds only non-null keys.
 */
fun isBuiltinIconKey(key: String?): Boolean = key in builtinIconLabels.keys

/**
 * The two checks are exact complements: any nodeType other than GROUP counts as an item.
 */
fun CategoryEntity.isGroupCategory(): Boolean = nodeType == GROUP

fun CategoryEntity.isItemCategory(): Boolean = nodeType != GROUP

/**
 * Eight roots with a null parentId and sortOrder 1–8, plus 31 children (3–5 per group) whose
 * sortOrder restarts at 1 inside each group. The children omit nodeType, so their item status
 * rests on the entity's default for that field. Every icon key used here exists in
 * builtinIconLabels.
 */
fun defaultCategories(): List<CategoryEntity> = listOf(
CategoryEntity(ROOT_DAILY, "日常消费", "shopping", isDefault = true, parentId = null, sortOrder = 1, nodeType = GROUP),
CategoryEntity(ROOT_EDUCATION, "教育培训", "school", isDefault = true, parentId = null, sortOrder = 2, nodeType = GROUP),
CategoryEntity(ROOT_SOCIAL, "人情世故", "gift", isDefault = true, parentId = null, sortOrder = 3, nodeType = GROUP),
CategoryEntity(ROOT_HOME, "居家住房", "rent", isDefault = true, parentId = null, sortOrder = 4, nodeType = GROUP),
CategoryEntity(ROOT_MEDICAL, "医疗健康", "medical", isDefault = true, parentId = null, sortOrder = 5, nodeType = GROUP),
CategoryEntity(ROOT_FUN, "休闲娱乐", "entertainment", isDefault = true, parentId = null, sortOrder = 6, nodeType = GROUP),
CategoryEntity(ROOT_INCOME, "收入进账", "salary", isDefault = true, parentId = null, sortOrder = 7, nodeType = GROUP),
CategoryEntity(ROOT_OTHER, "其他", "other", isDefault = true, parentId = null, sortOrder = 8, nodeType = GROUP),
CategoryEntity(1101, "餐饮", "dining", isDefault = true, parentId = ROOT_DAILY, sortOrder = 1),
CategoryEntity(1102, "交通", "traffic", isDefault = true, parentId = ROOT_DAILY, sortOrder = 2),
CategoryEntity(1103, "购物", "shopping", isDefault = true, parentId = ROOT_DAILY, sortOrder = 3),
CategoryEntity(1104, "日用品", "daily", isDefault = true, parentId = ROOT_DAILY, sortOrder = 4),
CategoryEntity(1105, "外卖", "takeout", isDefault = true, parentId = ROOT_DAILY, sortOrder = 5),
CategoryEntity(1201, "书籍", "book", isDefault = true, parentId = ROOT_EDUCATION, sortOrder = 1),
CategoryEntity(1202, "学费", "school", isDefault = true, parentId = ROOT_EDUCATION, sortOrder = 2),
CategoryEntity(1203, "考试", "school", isDefault = true, parentId = ROOT_EDUCATION, sortOrder = 3),
CategoryEntity(1204, "文具", "book", isDefault = true, parentId = ROOT_EDUCATION, sortOrder = 4),
CategoryEntity(1301, "礼金", "gift", isDefault = true, parentId = ROOT_SOCIAL, sortOrder = 1),
CategoryEntity(1302, "礼物", "gift", isDefault = true, parentId = ROOT_SOCIAL, sortOrder = 2),
CategoryEntity(1303, "请客", "dining", isDefault = true, parentId = ROOT_SOCIAL, sortOrder = 3),
CategoryEntity(1401, "房租", "rent", isDefault = true, parentId = ROOT_HOME, sortOrder = 1),
CategoryEntity(1402, "水电", "rent", isDefault = true, parentId = ROOT_HOME, sortOrder = 2),
CategoryEntity(1403, "物业", "rent", isDefault = true, parentId = ROOT_HOME, sortOrder = 3),
CategoryEntity(1404, "家居", "shopping", isDefault = true, parentId = ROOT_HOME, sortOrder = 4),
CategoryEntity(1501, "买药", "medical", isDefault = true, parentId = ROOT_MEDICAL, sortOrder = 1),
CategoryEntity(1502, "门诊", "medical", isDefault = true, parentId = ROOT_MEDICAL, sortOrder = 2),
CategoryEntity(1503, "体检", "medical", isDefault = true, parentId = ROOT_MEDICAL, sortOrder = 3),
CategoryEntity(1601, "电影", "entertainment", isDefault = true, parentId = ROOT_FUN, sortOrder = 1),
CategoryEntity(1602, "游戏", "entertainment", isDefault = true, parentId = ROOT_FUN, sortOrder = 2),
CategoryEntity(1603, "旅行", "travel", isDefault = true, parentId = ROOT_FUN, sortOrder = 3),
CategoryEntity(1604, "宠物", "pet", isDefault = true, parentId = ROOT_FUN, sortOrder = 4),
CategoryEntity(1701, "工资", "salary", isDefault = true, parentId = ROOT_INCOME, sortOrder = 1),
CategoryEntity(1702, "奖金", "bonus", isDefault = true, parentId = ROOT_INCOME, sortOrder = 2),
CategoryEntity(1703, "兼职", "salary", isDefault = true, parentId = ROOT_INCOME, sortOrder = 3),
CategoryEntity(1704, "报销", "refund", isDefault = true, parentId = ROOT_INCOME, sortOrder = 4),
CategoryEntity(1801, "利息", "bonus", isDefault = true, parentId = ROOT_OTHER, sortOrder = 1),
CategoryEntity(1802, "手续费", "fee", isDefault = true, parentId = ROOT_OTHER, sortOrder = 2),
CategoryEntity(1803, "退款", "refund", isDefault = true, parentId = ROOT_OTHER, sortOrder = 3),
CategoryEntity(1804, "杂项", "other", isDefault = true, parentId = ROOT_OTHER, sortOrder = 4)
)

/**
 * The end is the next day's start minus 1 ms, so the range covers through 23:59:59.999. Because
 * atStartOfDay works with real zone rules, a 23- or 25-hour daylight-saving day still gets its
 * true length.
 */
fun dayRange(now: LocalDate = LocalDate.now()): DateRange {
    val start = now.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = now.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
    return DateRange(start, end)
}

/**
 * From a 31st, plusMonths(1) may clamp to a shorter month's last day. withDayOfMonth(1) then moves
 * to the 1st, so the end is still the last millisecond of the current month.
 */
fun monthRange(now: LocalDate = LocalDate.now()): DateRange {
    val start = now.withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = now.plusMonths(1).withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
    return DateRange(start, end)
}

/**
 * with(MONDAY) stays inside the ISO Monday–Sunday week, so a Sunday moves back six days rather
 * than forward. The week therefore always starts on Monday, whatever the locale.
 */
fun weekRange(now: LocalDate = LocalDate.now()): DateRange {
    val start = now.with(java.time.DayOfWeek.MONDAY)
    val startMillis = start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = start.plusWeeks(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
    return DateRange(startMillis, end)
}

/**
 * The year ends one millisecond before January 1 of the next year. If the day is February 29,
 * plusYears clamps it first, but withDayOfYear(1) makes that harmless.
 */
fun yearRange(now: LocalDate = LocalDate.now()): DateRange {
    val start = now.withDayOfYear(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val end = now.plusYears(1).withDayOfYear(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
    return DateRange(start, end)
}

/**
 * Returns the first millisecond of the month five months back, so the window holds six months
 * counting the current one. For example, any day in month M gives the 1st of M−5. There is no end;
 * the window runs open to the present.
 */
fun sixMonthsStart(now: LocalDate = LocalDate.now()): Long = YearMonth.from(now)
    .minusMonths(5)
    .atDay(1)
    .atStartOfDay(ZoneId.systemDefault())
    .toInstant()
    .toEpochMilli()

/**
 * Calendar months are zero-based, hence the +1. The year is padded to four digits and the month to
 * two, and both are read in the default zone.
 */
fun monthKey(millis: Long = System.currentTimeMillis()): String {
    val cal = Calendar.getInstance().apply { timeInMillis = millis }
    return "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
}

/**
 * This uses the system zone, unlike pickerDateOf, which reads UTC.
 */
fun localDateOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

/** The day a Material date picker value stands for: the picker gives the UTC midnight that starts it. */
fun pickerDateOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/** The reverse of [pickerDateOf]: the picker value that shows the local day of [millis]. */
fun pickerMillisOf(millis: Long): Long = localDateOf(millis).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Keeps the date of baseMillis in the default zone and replaces the time of day. Clearing the
 * milliseconds makes times set to the same second compare equal. Calendar is lenient by default,
 * so out-of-range values roll over; for example, hour 25 becomes 01:00 on the next day.
 */
fun mergeDateAndTime(baseMillis: Long, hour: Int, minute: Int, second: Int): Long {
    val cal = Calendar.getInstance().apply { timeInMillis = baseMillis }
    cal.set(Calendar.HOUR_OF_DAY, hour)
    cal.set(Calendar.MINUTE, minute)
    cal.set(Calendar.SECOND, second)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

/**
 * Copies the year, month and day from fromMillis and keeps the time of day of targetMillis.
 * Calendar resolves all three fields together when timeInMillis is read, and they come from one
 * real date, so the day never overflows the month it is paired with.
 */
fun copyDatePart(targetMillis: Long, fromMillis: Long): Long {
    val source = Calendar.getInstance().apply { timeInMillis = fromMillis }
    val target = Calendar.getInstance().apply { timeInMillis = targetMillis }
    target.set(Calendar.YEAR, source.get(Calendar.YEAR))
    target.set(Calendar.MONTH, source.get(Calendar.MONTH))
    target.set(Calendar.DAY_OF_MONTH, source.get(Calendar.DAY_OF_MONTH))
    return target.timeInMillis
}
