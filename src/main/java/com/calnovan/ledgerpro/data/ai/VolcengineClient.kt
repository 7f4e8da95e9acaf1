/*
 * Turns free text, a receipt image or a spending summary into structured data by sending
 * chat-completion requests and decoding the JSON the model answers with. Each public method builds
 * a request with its own system prompt and hands it to complete, which posts it on the IO
 * dispatcher and returns the first choice's text. decodeObject then cuts out the outermost braces
 * and decodes them, while the motto call only strips quotes. An undecodable reply gives null; a
 * non-success status, a network error or a malformed response envelope throws to the caller.
 */
package com.calnovan.ledgerpro.data.ai

import com.calnovan.ledgerpro.BuildConfig
import com.calnovan.ledgerpro.model.AiInsightCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The Volcengine Ark chat-completions service (OpenAI style): POST <baseUrl>/chat/completions with
 * a Bearer key. Each call asks for one JSON answer and decodes it; an answer that does not decode
 * gives null, and an HTTP or network failure throws.
 */
class VolcengineClient(
    private val baseUrl: String = BuildConfig.AI_BASE_URL,
    private val model: String = BuildConfig.AI_MODEL,
    private val apiKey: String = BuildConfig.AI_API_KEY
) {
    /**
     * ignoreUnknownKeys lets the response envelope and the model's JSON carry extra fields without
     * failing, and isLenient accepts loosely formatted JSON, such as unquoted strings, from the
     * model.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    /**
     * Every call of this instance shares this one client. A connection not made within 15 seconds,
     * or a wait of over 60 seconds between reads of a reply, ends in an exception from complete.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun extractIntent(userText: String, availableCategories: List<String>): ParsedLedgerIntent? {
        val request = ChatRequest(
            model = model,
            messages = listOf(AiMessage("system", intentPrompt(availableCategories)), AiMessage("user", userText)),
            stream = false
        )
        return decodeObject<ParsedLedgerIntent>(complete(request))
    }

    /** The picture goes as an image_url part next to the instruction, as vision models take it. */
    suspend fun extractIntentFromImage(imageDataUrl: String, availableCategories: List<String>): ParsedLedgerIntent? {
        // Built as a raw JsonObject so the user message's content can be an array of a text part
        // and an image_url part; temperature 0.2 is set here directly.
        val body = buildJsonObject {
            put("model", model)
            put("stream", false)
            put("temperature", 0.2)
            putJsonArray("messages") {
                addJsonObject {
                    put("role", "system")
                    put("content", intentPrompt(availableCategories) + IMAGE_RULE)
                }
                addJsonObject {
                    put("role", "user")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "text")
                            put("text", "请识别这张图片里的账单。")
                        }
                        addJsonObject {
                            put("type", "image_url")
                            putJsonObject("image_url") { put("url", imageDataUrl) }
                        }
                    }
                }
            }
        }
        return decodeObject<ParsedLedgerIntent>(complete(body.toString()))
    }

    suspend fun generateInsights(summary: String): List<AiInsightCard>? {
        val request = ChatRequest(
            model = model,
            messages = listOf(AiMessage("system", INSIGHTS_PROMPT), AiMessage("user", summary)),
            stream = false
        )
        return decodeObject<InsightsResponse>(complete(request))?.cards
    }

    suspend fun generateDailyMotto(): String? {
        val request = ChatRequest(
            model = model,
            messages = listOf(AiMessage("system", MOTTO_PROMPT), AiMessage("user", "今天的记账格言")),
            stream = false,
            temperature = 0.9
        )
        // Trims whitespace first, then straight and curly double quotes from both ends, so a reply
        // wrapped in curly quotes comes back bare; an empty or all-space reply becomes null.
        return complete(request)
            .trim().trim('"', '“', '”').takeIf { it.isNotBlank() }
    }

    /**
     * With categories A and B the prompt ends with the label followed by A、B; an empty list leaves
     * just the label.
     */
    private fun intentPrompt(availableCategories: List<String>): String = INTENT_PROMPT +
        "可选分类：" + availableCategories.joinToString("、")

    private suspend fun complete(request: ChatRequest): String =
        complete(json.encodeToString(ChatRequest.serializer(), request))

    /** The assistant's text of the first choice. */
    private suspend fun complete(body: String): String = withContext(Dispatchers.IO) {
        // Trimming and dropping one trailing slash means a base URL with or without a final '/'
        // yields a single slash before chat/completions.
        val request = Request.Builder()
            .url(baseUrl.trim().removeSuffix("/") + "/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // execute blocks, which is why this runs inside withContext(Dispatchers.IO); use closes
        // the response on every path, the throw included.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IllegalStateException("AI 服务请求失败：${response.code}")
            // A missing choice or null content becomes an empty string, which later turns into
            // null. An envelope that is not valid JSON throws here, outside any runCatching.
            json.decodeFromString(ChatResponse.serializer(), text).choices.firstOrNull()?.message?.content.orEmpty()
        }
    }

    /** Models often wrap JSON in ``` fences or prose, so only the outermost braces are decoded. */
    private inline fun <reified T> decodeObject(content: String): T? {
        val start = content.indexOf('{')
        val end = content.lastIndexOf('}')
        // start < 0 covers a reply with no '{', and end <= start rejects a '}' that only comes
        // before the first '{'; for text fenced in ``` the substring runs from the first '{' to
        // the last '}'.
        if (start < 0 || end <= start) return null
        return runCatching { json.decodeFromString<T>(content.substring(start, end + 1)) }.getOrNull()
    }

    private companion object {
        const val INTENT_PROMPT = "你是记账助手。从用户的话里提取一笔账，只输出一个 JSON 对象：" +
            "{\"amount\":金额数字或null,\"type\":\"EXPENSE\"或\"INCOME\",\"category\":\"从可选分类中选最贴近的一个，" +
            "都不合适时写一个新的分类名\",\"note\":\"简短备注\",\"icon\":\"图标键，如 dining、traffic、shopping\"," +
            "\"timeText\":\"原话中的时间说法，没有则为null\",\"isLedger\":这是否是一笔收支}。"
        const val IMAGE_RULE = "\n输入是一张图片；它不是票据、小票或支付截图时 isLedger 为 false。"
        const val INSIGHTS_PROMPT = "你是个人财务分析师。根据用户的账单摘要给出三条洞察，只输出 JSON：" +
            "{\"cards\":[{\"title\":\"标题\",\"summary\":\"一句话结论\",\"detail\":\"建议\"," +
            "\"tone\":\"WARNING、POSITIVE、BUDGET 或 NEUTRAL\"}]}"
        const val MOTTO_PROMPT = "写一句不超过 20 个字的中文记账格言，只输出这句话本身。"
    }
}
