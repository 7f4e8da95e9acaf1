/*
 * Builds a SmartLedgerDraft from free text, an optional parsed intent and an optional pending
 * draft, taking each field from the parsed intent first, then the pending draft, then the raw
 * text. Category handling rests on resolveCanonicalCategory, a keyword classifier whose result
 * also drives the icon key and the parent root id. Amounts come from Arabic-digit regexes first
 * and from a Chinese-numeral parser only as a fallback. normalizeCategoryName puts user, model and
 * stored category names into one comparable form.
 */
package com.calnovan.ledgerpro.ui

import com.calnovan.ledgerpro.data.ai.ParsedLedgerIntent
import com.calnovan.ledgerpro.data.local.CategoryEntity
import com.calnovan.ledgerpro.model.RecordType
import com.calnovan.ledgerpro.util.ROOT_DAILY
import com.calnovan.ledgerpro.util.ROOT_EDUCATION
import com.calnovan.ledgerpro.util.ROOT_FUN
import com.calnovan.ledgerpro.util.ROOT_HOME
import com.calnovan.ledgerpro.util.ROOT_INCOME
import com.calnovan.ledgerpro.util.ROOT_MEDICAL
import com.calnovan.ledgerpro.util.ROOT_OTHER
import com.calnovan.ledgerpro.util.ROOT_SOCIAL
import com.calnovan.ledgerpro.util.isItemCategory
import com.calnovan.ledgerpro.util.parseMentionedDateTime

object SmartLedgerSupport {
    fun normalizeIntent(
        rawText: String,
        parsed: ParsedLedgerIntent?,
        pendingDraft: SmartLedgerDraft?
    ): SmartLedgerDraft {
        // A parsed amount of zero or less is ignored, so the draft's amount, or failing that the
        // text, is used instead.
        val amount = parsed?.amount?.takeIf { it > 0 } ?: pendingDraft?.amount ?: extractAmountFromText(rawText)
        val type = when {
            // Parsed type is matched case-insensitively. Without it, an existing draft keeps its
            // type before the income keywords are checked.
            parsed?.type.equals("INCOME", true) -> RecordType.INCOME
            parsed?.type.equals("EXPENSE", true) -> RecordType.EXPENSE
            pendingDraft != null -> pendingDraft.type
            looksLikeIncome(rawText) -> RecordType.INCOME
            else -> RecordType.EXPENSE
        }
        // Only the first non-null source is classified. If it has no canonical match, the parsed
        // or draft name is kept as it is, so "零食" stays "零食", and the raw text is not tried.
        val categoryName = resolveCanonicalCategory(parsed?.category ?: pendingDraft?.categoryName ?: rawText)
            ?: parsed?.category
            ?: pendingDraft?.categoryName
        val timeText = parsed?.timeText?.takeIf { it.isNotBlank() } ?: pendingDraft?.timeText
        // The draft's stored time is used only when neither timeText nor the raw text yields a
        // time.
        val timeMillis = parseMentionedDateTime(timeText ?: rawText, System.currentTimeMillis()) ?: pendingDraft?.timeMillis
        // A blank note falls back to the raw text, and the stored note is cut to 50 characters.
        val note = parsed?.note ?: pendingDraft?.note ?: rawText
        return SmartLedgerDraft(
            rawText = rawText,
            amount = amount,
            type = type,
            categoryName = categoryName,
            note = note.ifBlank { rawText }.take(50),
            iconKey = guessIconKey(categoryName ?: rawText, parsed?.icon ?: pendingDraft?.iconKey),
            timeMillis = timeMillis,
            timeText = timeText
        )
    }

    /**
     * The first amount regex accepts any digit run, so any text holding a positive number passes
     * even without a keyword.
     */
    fun looksLikeLedger(text: String): Boolean {
        val keywords = listOf(
            "花了", "买了", "支付", "付款", "消费", "支出", "收入", "到账", "报销", "工资", "转账", "充值",
            "打车", "奶茶", "汉堡", "咖啡", "午饭", "晚饭", "房租", "电影", "地铁", "订单"
        )
        if (keywords.any { text.contains(it, ignoreCase = true) }) return true
        return extractAmountFromText(text) != null
    }

    fun extractAmountFromText(text: String): Double? {
        // find returns only the first match of each pattern, so the later keyword patterns matter
        // only when the first digit run is zero. For "花了0元 收入12", patterns one and two give 0, and
        // "收入12" gives 12.
        val regexes = listOf(
            Regex("([0-9]+(?:\\.[0-9]{1,2})?)\\s*(元|块|rmb|RMB)?"),
            Regex("花了\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Regex("收入\\s*([0-9]+(?:\\.[0-9]{1,2})?)"),
            Regex("到账\\s*([0-9]+(?:\\.[0-9]{1,2})?)")
        )
        regexes.forEach { regex ->
            regex.find(text)?.groupValues?.getOrNull(1)?.toDoubleOrNull()?.let {
                if (it > 0) return it
            }
        }
        // Reached only when no pattern yields a positive Arabic amount.
        return parseChineseUppercaseAmount(text)
    }

    /**
     * Only item categories are searched. Candidates are the model name, its canonical form and the
     * raw text's canonical form, in that order. For each candidate, an exact normalized-name match
     * is tried before a stored category whose canonical form equals the candidate.
     */
    fun resolveCategory(
        categories: List<CategoryEntity>,
        modelCategory: String?,
        rawText: String
    ): CategoryEntity? {
        val itemCategories = categories.filter { it.isItemCategory() }
        val candidates = listOfNotNull(modelCategory, resolveCanonicalCategory(modelCategory), resolveCanonicalCategory(rawText))
        candidates.forEach { category ->
            val normalizedCategory = normalizeCategoryName(category)
            itemCategories.firstOrNull { normalizeCategoryName(it.name) == normalizedCategory }?.let { return it }
            itemCategories.firstOrNull { resolveCanonicalCategory(it.name) == category }?.let { return it }
        }
        return null
    }

    /**
     * Returns name, icon key and parent id for a new category. The canonical "杂项" is skipped here,
     * so plain "其他" yields null. An unmatched model name such as "零食" gives ("零食", "other",
     * ROOT_OTHER).
     */
    fun suggestCategory(modelCategory: String?, rawText: String): Triple<String, String, Long>? {
        val canonical = resolveCanonicalCategory(modelCategory) ?: resolveCanonicalCategory(rawText)
        if (!canonical.isNullOrBlank() && canonical != "杂项") {
            return Triple(canonical, guessIconKey(canonical, null), guessParentIdForCategory(canonical))
        }
        val fallback = modelCategory?.trim().orEmpty()
        return if (fallback.isBlank() || fallback == "其他") null
        else Triple(fallback, guessIconKey(fallback, null), guessParentIdForCategory(fallback))
    }

    /**
     * A non-blank model icon always wins. Canonical names without an entry, such as "水电", "物业" and
     * "杂项", get "other".
     */
    fun guessIconKey(name: String, modelIcon: String?): String {
        if (!modelIcon.isNullOrBlank()) return modelIcon
        return when (resolveCanonicalCategory(name)) {
            "餐饮" -> "dining"
            "外卖" -> "takeout"
            "交通" -> "traffic"
            "购物" -> "shopping"
            "日用品" -> "daily"
            "工资" -> "salary"
            "奖金" -> "bonus"
            "报销", "退款" -> "refund"
            "兼职" -> "salary"
            "电影" -> "entertainment"
            "房租" -> "rent"
            "家居" -> "daily"
            "买药" -> "medical"
            "门诊" -> "medical"
            "体检" -> "medical"
            "旅行" -> "travel"
            "宠物" -> "pet"
            "礼物", "礼金", "请客" -> "gift"
            "书籍" -> "book"
            "学费" -> "school"
            "考试" -> "school"
            "文具" -> "book"
            "游戏" -> "entertainment"
            "手续费" -> "fee"
            "利息" -> "bonus"
            else -> "other"
        }
    }

    /**
     * Matching is by substring, and the first matching branch wins, so order decides overlaps.
     * "美团奶茶" becomes "餐饮" because the 餐饮 list is checked before 外卖, and "收入" maps to "工资". Only an
     * exact "其他" maps to "杂项".
     */
    fun resolveCanonicalCategory(text: String?): String? {
        val normalized = normalizeCategoryName(text)
        if (normalized.isBlank()) return null
        return when {
            listOf("餐饮", "吃饭", "奶茶", "咖啡", "汉堡", "午饭", "晚饭", "早餐", "肯德基", "麦当劳", "汉堡王", "星巴克").any { normalized.contains(it) } -> "餐饮"
            listOf("外卖", "美团", "饿了么").any { normalized.contains(it) } -> "外卖"
            listOf("交通", "地铁", "公交", "打车", "高铁", "机票", "油费", "停车").any { normalized.contains(it) } -> "交通"
            listOf("日用", "牙刷", "洗发水", "纸巾", "拖鞋").any { normalized.contains(it) } -> "日用品"
            listOf("购物", "超市", "服饰", "鞋", "淘宝", "京东", "拼多多").any { normalized.contains(it) } -> "购物"
            listOf("工资", "薪资", "收款", "收入").any { normalized.contains(it) } -> "工资"
            listOf("奖金", "绩效").any { normalized.contains(it) } -> "奖金"
            listOf("报销", "退款").any { normalized.contains(it) } -> "退款"
            listOf("兼职", "副业").any { normalized.contains(it) } -> "兼职"
            listOf("电影", "游戏", "唱歌", "酒吧", "娱乐").any { normalized.contains(it) } -> "电影"
            listOf("房租", "租房").any { normalized.contains(it) } -> "房租"
            listOf("水电", "电费", "水费", "燃气").any { normalized.contains(it) } -> "水电"
            normalized.contains("物业") -> "物业"
            listOf("家居", "家具").any { normalized.contains(it) } -> "家居"
            listOf("医疗", "医院", "药").any { normalized.contains(it) } -> "买药"
            listOf("门诊", "挂号").any { normalized.contains(it) } -> "门诊"
            normalized.contains("体检") -> "体检"
            listOf("出行", "旅行", "旅游", "酒店", "景点").any { normalized.contains(it) } -> "旅行"
            listOf("宠物", "猫", "狗", "狗粮", "猫粮").any { normalized.contains(it) } -> "宠物"
            listOf("礼物", "礼品", "鲜花").any { normalized.contains(it) } -> "礼物"
            listOf("礼金", "红包", "随礼").any { normalized.contains(it) } -> "礼金"
            listOf("请客", "聚餐").any { normalized.contains(it) } -> "请客"
            listOf("书", "书籍").any { normalized.contains(it) } -> "书籍"
            normalized.contains("学费") -> "学费"
            listOf("考试", "报名费").any { normalized.contains(it) } -> "考试"
            normalized.contains("文具") -> "文具"
            normalized.contains("利息") -> "利息"
            listOf("手续费", "服务费").any { normalized.contains(it) } -> "手续费"
            normalized == "其他" -> "杂项"
            else -> null
        }
    }

    /**
     * The name is compared exactly, without canonicalising. Any name not listed gets ROOT_OTHER.
     */
    fun guessParentIdForCategory(name: String): Long = when (name) {
        "餐饮", "外卖", "购物", "日用品" -> ROOT_DAILY
        "书籍", "学费", "考试", "文具" -> ROOT_EDUCATION
        "礼物", "礼金", "请客" -> ROOT_SOCIAL
        "房租", "水电", "物业", "家居" -> ROOT_HOME
        "买药", "门诊", "体检" -> ROOT_MEDICAL
        "旅行", "宠物", "电影", "游戏" -> ROOT_FUN
        "工资", "奖金", "报销", "兼职" -> ROOT_INCOME
        "交通" -> ROOT_DAILY
        else -> ROOT_OTHER
    }

    /**
     * Consulted only when neither a parsed type nor a pending draft decides the type.
     */
    private fun looksLikeIncome(text: String): Boolean {
        val keywords = listOf("工资", "薪资", "奖金", "到账", "报销", "收款", "收入", "红包")
        return keywords.any { text.contains(it, ignoreCase = true) }
    }

    private fun parseChineseUppercaseAmount(text: String): Double? {
        // The first run of these characters anywhere in the text is taken, so a lone "三" in "三个人"
        // yields 3. The characters 角, 毛 and 分 are matched but add nothing in the conversion.
        val numMatch = Regex("([零〇一二两三四五六七八九十百千万壹贰叁肆伍陆柒捌玖拾佰仟萬点點元块塊角毛分整]+)").find(text)
            ?: return null
        val raw = numMatch.groupValues.firstOrNull() ?: return null
        return chineseMoneyToNumber(raw)
    }

    // Converts a Chinese numeral amount; up to two digits after 点/點 count as tenths and hundredths.
    private fun chineseMoneyToNumber(raw: String): Double? {
        val digits = mapOf(
            '零' to 0, '〇' to 0,
            '一' to 1, '壹' to 1,
            '二' to 2, '两' to 2, '贰' to 2,
            '三' to 3, '叁' to 3,
            '四' to 4, '肆' to 4,
            '五' to 5, '伍' to 5,
            '六' to 6, '陆' to 6,
            '七' to 7, '柒' to 7,
            '八' to 8, '捌' to 8,
            '九' to 9, '玖' to 9
        )
        val units = mapOf(
            '十' to 10, '拾' to 10,
            '百' to 100, '佰' to 100,
            '千' to 1000, '仟' to 1000,
            '万' to 10_000, '萬' to 10_000
        )
        val normalized = raw.replace("元整", "元").replace("块整", "块")
        // Everything from the first decimal mark or currency character onward is excluded from the
        // integer part.
        val integerPart = normalized.substringBefore('点').substringBefore('點').substringBefore('元').substringBefore('块').substringBefore('塊')
        val fractionPart = when {
            normalized.contains('点') -> normalized.substringAfter('点')
            normalized.contains('點') -> normalized.substringAfter('點')
            else -> ""
        }
        var total = 0
        var section = 0
        var number = 0
        // A digit sets the pending number. 十, 百 and 千 multiply it, or 1 when none is pending, so
        // "十五" is 15. 万 closes the section. For "两万三千": 两 gives 2, 万 adds 20000 to total, then 三千
        // adds 3000 to section, giving 23000.
        integerPart.forEach { ch ->
            when {
                digits.containsKey(ch) -> number = digits.getValue(ch)
                units.containsKey(ch) -> {
                    val unit = units.getValue(ch)
                    if (unit == 10_000) {
                        // A bare 万 with nothing before it counts as one 万.
                        section = (section + number).takeIf { it != 0 } ?: 1
                        total += section * unit
                        section = 0
                    } else {
                        val safeNumber = if (number == 0) 1 else number
                        section += safeNumber * unit
                    }
                    number = 0
                }
            }
        }
        val wholeValue = total + section + number
        // Only the first two characters after the point count, and non-digits there count as 0.
        // "十二点五元" gives 12 + 0.5 = 12.5.
        val fractionValue = fractionPart.take(2).mapIndexed { index, ch ->
            val d = digits[ch] ?: 0
            if (index == 0) d / 10.0 else d / 100.0
        }.sum()
        // A zero result becomes null, so "零" alone is not treated as an amount.
        return (wholeValue + fractionValue).takeIf { it > 0 }
    }

    /**
     * Null becomes empty. Whitespace, ASCII punctuation and the listed full-width marks are
     * removed before lowercasing, so "外卖 (午饭)" and "外卖午饭" compare equal.
     */
    fun normalizeCategoryName(text: String?): String = text.orEmpty()
        .trim()
        .replace(Regex("[\\s\\p{Punct}，。、“”‘’：；（）()\\[\\]【】]"), "")
        .lowercase()
}
