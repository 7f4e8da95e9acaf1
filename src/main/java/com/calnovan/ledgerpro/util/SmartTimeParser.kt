/*
 * Turns a Chinese text mention of a date and time into epoch milliseconds in the system zone,
 * starting from the current moment and letting relative day words, then date patterns, then clock
 * and minute or second markers override its fields.
 */
package com.calnovan.ledgerpro.util

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** 从文本中提及的相对/绝对日期与时刻解析出毫秒时间戳，无法解析时返回 null。 */
fun parseMentionedDateTime(rawText: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
    val text = rawText?.trim().orEmpty()
    if (text.isBlank()) return null

    val now = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), ZoneId.systemDefault())
    var date = now.toLocalDate()
    var hour = now.hour
    var minute = now.minute
    var second = now.second

    // Only the first matching branch applies, so text containing both 前天 and 昨天 moves back two
    // days.
    when {
        text.contains("前天") -> date = date.minusDays(2)
        text.contains("昨天") -> date = date.minusDays(1)
        text.contains("今天") || text.contains("刚刚") -> Unit
        text.contains("明天") -> date = date.plusDays(1)
        text.contains("后天") -> date = date.plusDays(2)
    }

    // 月份或日期超出范围时视为无法解析
    try {
        // Patterns are tried in order (year-month-day, then month 月 day, then month/day), the
        // first match wins, and any field it does not set keeps the current date.
        Regex("(\\d{4})[年/\\-](\\d{1,2})[月/\\-](\\d{1,2})日?").find(text)?.let { match ->
            date = date.withYear(match.groupValues[1].toInt())
                .withMonth(match.groupValues[2].toInt())
                .withDayOfMonth(match.groupValues[3].toInt())
        } ?: Regex("(\\d{1,2})月(\\d{1,2})日?").find(text)?.let { match ->
            date = date.withMonth(match.groupValues[1].toInt()).withDayOfMonth(match.groupValues[2].toInt())
        } ?: Regex("(\\d{1,2})/(\\d{1,2})").find(text)?.let { match ->
            date = date.withMonth(match.groupValues[1].toInt()).withDayOfMonth(match.groupValues[2].toInt())
        }
    } catch (e: DateTimeException) {
        return null
    }

    // For example 下午3点20 gives hour 15 and minute 20, while 十二点 sends 十二 through
    // chineseNumberToInt to get 12.
    Regex("(上午|中午|下午|晚上|凌晨)?(\\d{1,2}|[零〇一二两三四五六七八九十]{1,3})[:点时](\\d{1,2})?分?").find(text)?.let { match ->
        val period = match.groupValues[1]
        var parsedHour = match.groupValues[2].toIntOrNull() ?: chineseNumberToInt(match.groupValues[2])
        match.groupValues[3].toIntOrNull()?.let { minute = it }
        if ((period == "下午" || period == "晚上") && parsedHour in 1..11) parsedHour += 12
        if (period == "中午" && parsedHour in 1..10) parsedHour += 12
        if (period == "凌晨" && parsedHour == 12) parsedHour = 0
        hour = parsedHour
    }

    // These run after the clock match, so 半 replaces its minutes and an explicit 分 value replaces
    // 半.
    if (text.contains("半")) minute = 30
    Regex("(\\d{1,2})分").find(text)?.let { minute = it.groupValues[1].toInt() }
    Regex("(\\d{1,2})秒").find(text)?.let { second = it.groupValues[1].toInt() }

    // An out-of-range hour or minute such as 25点 makes LocalDateTime.of throw, which yields null.
    return runCatching {
        LocalDateTime.of(date.year, date.monthValue, date.dayOfMonth, hour, minute, second)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()
}

private val chineseDigits = mapOf(
    "零" to 0, "〇" to 0, "一" to 1, "二" to 2, "两" to 2, "三" to 3, "四" to 4,
    "五" to 5, "六" to 6, "七" to 7, "八" to 8, "九" to 9, "十" to 10,
)

private fun chineseNumberToInt(raw: String): Int {
    raw.toIntOrNull()?.let { return it }
    chineseDigits[raw]?.let { return it }
    if (raw == "十") return 10
    if (raw == "二十") return 20
    // For example 十二 gives 10 + 2 = 12.
    if (raw.startsWith("十")) return 10 + (chineseDigits[raw.removePrefix("十")] ?: 0)
    if (raw.endsWith("十")) return (chineseDigits[raw.removeSuffix("十")] ?: 1) * 10
    // Covers middle-十 forms such as 二十三, giving 2 × 10 + 3 = 23.
    if (raw.contains("十")) {
        val parts = raw.split("十")
        val high = if (parts[0].isBlank()) 1 else chineseDigits[parts[0]] ?: 1
        val low = parts.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { chineseDigits[it] } ?: 0
        return high * 10 + low
    }
    // Multi-character strings without 十, such as 一二, end up as 0.
    return 0
}
