// Stand-in for the outside Volcengine (Ark) chat-completions service that VolcengineClient calls.
// No model behind it: each answer is worked out from the request with plain text rules (ledger
// intent from a sentence or from text found in a picture's bytes, three insight cards from the bill
// summary, a motto by day of year). In-memory only, for tests and local start; not the real service.
package stubs

import kotlinx.serialization.json.*
import okhttp3.mockwebserver.*
import com.calnovan.ledgerpro.BuildConfig
import java.net.InetAddress
import java.net.URI
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class AiServiceStandIn(port: Int) {
    /** true: every call gets HTTP 500 (to test fallbacks). */
    @Volatile var failWithServerError = false

    private val calls = AtomicInteger()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                runCatching { handle(request) }.getOrElse { fail(500, "stand-in error: ${it.message}") }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    val baseUrl: String = "http://127.0.0.1:${server.port}/api/v3"

    fun shutdown() = server.shutdown()

    companion object {
        /** The port of BuildConfig.AI_BASE_URL (18089 by default). */
        fun portFromBuildConfig(): Int = URI(BuildConfig.AI_BASE_URL).let {
            if (it.port > 0) it.port else if (it.scheme == "https") 443 else 80
        }

        fun atBuildConfigPort() = AiServiceStandIn(portFromBuildConfig())

        private val incomeWords = listOf("工资", "收入", "到账", "奖金", "报销", "收款", "红包")
        private val ledgerWords = listOf(
            "花了", "买", "支付", "付款", "消费", "支出", "收入", "工资", "到账", "报销", "转账", "红包",
            "午饭", "晚饭", "早餐", "打车", "地铁", "房租", "奶茶", "咖啡", "外卖", "超市"
        )
        private val guesses = listOf(
            listOf("午饭", "晚饭", "早餐", "早饭", "夜宵", "奶茶", "咖啡", "外卖") to "餐饮",
            listOf("打车", "地铁", "公交", "高铁") to "交通",
            listOf("超市", "淘宝", "京东") to "购物",
            listOf("房租") to "房租", listOf("工资") to "工资",
        )
        private val icons = mapOf("餐饮" to "dining", "交通" to "traffic", "购物" to "shopping", "房租" to "rent", "工资" to "salary")
        private val mottos = listOf(
            "记下小钱，才能管好大钱。", "花钱有数，心里不慌。", "今天的节省，是明天的底气。", "先记账，再花钱。", "积少成多，聚沙成塔。"
        )
        private val timeRegex = Regex(
            "\\d{4}[年/-]\\d{1,2}[月/-]\\d{1,2}日?|\\d{1,2}月\\d{1,2}[日号]?|前天|昨天|今天|刚刚|" +
                "(?:上午|中午|下午|晚上|凌晨)?(?:\\d{1,2}|[一二两三四五六七八九十]{1,3})[点时:：](?:\\d{1,2}分?|半)?"
        )
        private const val NUMBER = "(\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)"
        private val markedAmount = Regex("(?:¥|￥|金额|合计|实付|总计)[:：\\s]*$NUMBER")
        private val anyAmount = Regex("(?<![\\d.,])$NUMBER")
    }

    private fun handle(request: RecordedRequest): MockResponse {
        calls.incrementAndGet()
        if (failWithServerError) return fail(500, "stand-in set to fail")
        if (request.requestUrl?.encodedPath?.endsWith("/chat/completions") != true) return fail(404, "not found")
        // Any non-blank bearer key is accepted here, while the Ark service rejects a key it does
        // not recognise with an authentication error.
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (key.isNullOrBlank()) return fail(401, "missing api key")
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        val messages = body["messages"] as? JsonArray ?: return fail(400, "messages missing")
        fun contentOf(role: String) = messages.map { it.jsonObject }
            .firstOrNull { it["role"]?.jsonPrimitive?.contentOrNull == role }?.get("content")
        val system = (contentOf("system") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val user = contentOf("user")
        val answer = when {
            system.startsWith("你是记账助手") && user is JsonArray -> "```json\n${pictureIntent(user, categoriesIn(system))}\n```"
            system.startsWith("你是记账助手") -> "```json\n${intent(textOf(user), categoriesIn(system))}\n```"
            system.startsWith("你是个人财务分析师") -> insights(textOf(user)).toString()
            system.contains("记账格言") -> mottos[LocalDate.now().dayOfYear % mottos.size]
            else -> return fail(400, "unsupported")
        }
        return json(200, buildJsonObject {
            put("id", "chatcmpl-standin-${calls.get()}"); put("object", "chat.completion")
            // The requested model name is echoed back unchecked, while the Ark service rejects a
            // model or endpoint id it does not know.
            put("model", body["model"]?.jsonPrimitive?.contentOrNull)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0)
                    putJsonObject("message") { put("role", "assistant"); put("content", answer) }
                    put("finish_reason", "stop")
                }
            }
        })
    }

    private fun textOf(content: JsonElement?) = (content as? JsonPrimitive)?.contentOrNull.orEmpty()

    /** The names after "可选分类：", up to the end of that sentence (the picture rule follows it). */
    private fun categoriesIn(system: String): List<String> =
        system.substringAfter("可选分类：", "").substringBefore("输入是一张图片").substringBefore("。")
            .split("、").map { it.trim() }.filter { it.isNotEmpty() }

    private fun intent(text: String, categories: List<String>, picture: Boolean = false): JsonObject {
        // Time words are masked first so that "3点" or "12月1日" is not taken for the amount.
        val masked = timeRegex.replace(text) { "#".repeat(it.value.length) }
        val match = markedAmount.find(masked) ?: anyAmount.find(masked)
        val number = match?.groups?.get(1)
        val amount = number?.value?.replace(",", "")?.toDoubleOrNull()
        val note = if (number == null) text else
            (text.substring(0, number.range.first).trimEnd().removeSuffix("¥").removeSuffix("￥") + " " +
                text.substring(number.range.last + 1).trimStart().removePrefix("元").removePrefix("块"))
        val category = categories.firstOrNull { text.contains(it) }
            ?: guesses.firstOrNull { (words, _) -> words.any { text.contains(it) } }?.second
        val times = timeRegex.findAll(text).toList()
        val timeText = times.mapIndexed { i, m -> if (i > 0 && times[i - 1].range.last + 1 < m.range.first) " " + m.value else m.value }
            .joinToString("").ifEmpty { null }
        val isLedger = if (picture) amount != null else amount != null || ledgerWords.any { text.contains(it) }
        return buildJsonObject {
            put("amount", amount); put("type", if (incomeWords.any { text.contains(it) }) "INCOME" else "EXPENSE")
            put("category", category); put("note", note.replace(Regex("\\s+"), " ").trim().ifEmpty { null })
            put("icon", icons[category]); put("timeText", timeText); put("isLedger", isLedger)
        }
    }

    private fun pictureIntent(parts: JsonArray, categories: List<String>): JsonObject {
        val url = parts.map { it.jsonObject }.firstOrNull { it["type"]?.jsonPrimitive?.contentOrNull == "image_url" }
            ?.get("image_url")?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull.orEmpty()
        val data = url.substringAfter(",", "")
        val bytes = if (url.substringBefore(",").endsWith(";base64")) {
            runCatching { Base64.getMimeDecoder().decode(data) }.getOrDefault(ByteArray(0))
        } else java.net.URLDecoder.decode(data, "UTF-8").toByteArray()
        return intent(textInPicture(bytes), categories, picture = true)
    }

    /** PNG text chunks, JPEG comments, or else the readable runs of the bytes read as UTF-8. */
    private fun textInPicture(b: ByteArray): String {
        fun u(i: Int) = b[i].toInt() and 0xFF
        fun str(from: Int, to: Int) = String(b, from, (to - from).coerceAtLeast(0), Charsets.UTF_8)
        val found = mutableListOf<String>()
        if (b.size > 8 && u(0) == 0x89 && str(1, 4) == "PNG") {
            var i = 8
            while (i + 8 <= b.size) {
                val len = (u(i) shl 24) or (u(i + 1) shl 16) or (u(i + 2) shl 8) or u(i + 3)
                val end = i + 8 + len
                if (len < 0 || end > b.size) break
                val zero = (i + 8 until end).firstOrNull { b[it].toInt() == 0 } ?: end
                when (str(i + 4, i + 8)) {
                    "tEXt" -> found += str(zero + 1, end)
                    "iTXt" -> if (zero + 1 < end && u(zero + 1) == 0) {
                        var p = zero + 3
                        repeat(2) { while (p < end && b[p].toInt() != 0) p++; p++ }
                        found += str(p, end)
                    }
                }
                i = end + 4
            }
        } else if (b.size > 4 && u(0) == 0xFF && u(1) == 0xD8) {
            var i = 2
            while (i + 4 <= b.size && u(i) == 0xFF && u(i + 1) != 0xDA) {
                val len = (u(i + 2) shl 8) or u(i + 3)
                if (u(i + 1) == 0xFE) found += str(i + 4, minOf(b.size, i + 2 + len))
                i += 2 + len
            }
        } else {
            Regex("[\\p{L}\\p{N}\\p{P}\\p{Sc}\\p{Sm} ]{3,}").findAll(String(b, Charsets.UTF_8)).forEach { found += it.value }
        }
        return found.joinToString(" ").trim()
    }

    private data class Bill(val income: Boolean, val amount: Double, val category: String)

    private fun insights(summary: String): JsonObject {
        val line = Regex("^\\s*\\d+\\.\\s*.+? / (支出|收入) / ¥([\\d,]+(?:\\.\\d+)?) / 分类 (.+?)(?: / 备注 .*)?$")
        val bills = summary.lines().mapNotNull { line.find(it) }.map {
            Bill(it.groupValues[1] == "收入", it.groupValues[2].replace(",", "").toDouble(), it.groupValues[3].trim())
        }
        fun money(name: String) = Regex("$name：¥([\\d,.-]+)").find(summary)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        val expenses = bills.filter { !it.income }
        val spent = expenses.sumOf { it.amount }
        val earned = bills.filter { it.income }.sumOf { it.amount }
        val byCategory = expenses.groupBy { it.category }.mapValues { (_, v) -> v.sumOf { it.amount } }
        val top = byCategory.maxByOrNull { it.value }
        val cards = mutableListOf<JsonObject>()
        cards += if (top == null) {
            card("暂无支出", "最近的账单里没有支出", "继续保持记账。", "POSITIVE")
        } else {
            val share = top.value / spent * 100
            val count = expenses.count { it.category == top.key }
            card("支出最多：${top.key}", "${top.key}共 ${yuan(top.value)}，占最近支出的 ${share.toInt()}%",
                "${top.key}有 $count 笔，平均每笔 ${yuan(top.value / count)}。",
                if (share >= 50) "WARNING" else "NEUTRAL")
        }
        val net = earned - spent
        cards += card("最近 ${bills.size} 笔账单", "支出 ${yuan(spent)}，收入 ${yuan(earned)}",
            if (net >= 0) "结余 ${yuan(net)}。" else "支出比收入多 ${yuan(-net)}。",
            if (net >= 0) "POSITIVE" else "NEUTRAL")
        val budget = money("本月总预算")
        val monthSpent = money("本月总支出") ?: spent
        cards += if (budget == null) {
            card("本月预算", "还没有设置本月总预算", "本月已支出 ${yuan(monthSpent)}。", "BUDGET")
        } else {
            val remain = money("本月预算剩余") ?: (budget - monthSpent)
            val today = Regex("当前时间：(\\d{4}-\\d{2}-\\d{2})").find(summary)
                ?.let { runCatching { LocalDate.parse(it.groupValues[1]) }.getOrNull() } ?: LocalDate.now()
            val daysLeft = today.lengthOfMonth() - today.dayOfMonth + 1
            card("本月预算", "总预算 ${yuan(budget)}，已支出 ${yuan(monthSpent)}，剩余 ${yuan(remain)}",
                if (remain < 0) "已超出预算 ${yuan(-remain)}。"
                else "还剩 $daysLeft 天，每天约可用 ${yuan(remain / daysLeft)}。", "BUDGET")
        }
        return buildJsonObject { put("cards", JsonArray(cards)) }
    }

    private fun card(title: String, summary: String, detail: String, tone: String) = buildJsonObject {
        put("title", title); put("summary", summary); put("detail", detail); put("tone", tone)
    }

    private fun yuan(value: Double) = "¥" + String.format(Locale.US, "%,.2f", value)

    private fun fail(code: Int, message: String) =
        json(code, buildJsonObject { putJsonObject("error") { put("message", message) } })

    private fun json(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
