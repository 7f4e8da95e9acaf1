/*
 * Tests the chat-completions client against a local MockWebServer. Each test queues one canned
 * reply, calls the client, then checks the decoded result and, where it matters, the HTTP request
 * the client sent. The answer helper wraps a model's text in the choices/message/content envelope,
 * so each test varies only that text. The cases are a fenced JSON answer, a plain JSON answer,
 * text that is not JSON, and an HTTP error status.
 */
package com.calnovan.ledgerpro.data.ai

import com.calnovan.ledgerpro.model.AiInsightCard
import com.calnovan.ledgerpro.model.AiInsightTone
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VolcengineClientTest {
    private val server = MockWebServer()
    private lateinit var client: VolcengineClient

    @Before
    fun setUp() {
        server.start()
        // The base URL carries the /api/v3 prefix, and the first test shows the client appends
        // /chat/completions to it; the model and key values are only checked as echoed in the
        // request.
        client = VolcengineClient(baseUrl = server.url("/api/v3").toString(), model = "m", apiKey = "k")
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a body shaped {"choices":[{"message":{"content": content}}]} with a single choice,
     * which is where the client reads the model's text.
     */
    private fun answer(content: String) = MockResponse().setBody(
        buildJsonObject {
            putJsonArray("choices") { addJsonObject { putJsonObject("message") { put("content", content) } } }
        }.toString()
    )

    @Test
    fun extractIntentSendsModelKeyAndTextAndDecodesAFencedAnswer() = runTest {
        // The JSON sits inside a markdown code fence tagged json; the expected intent shows the
        // fence is stripped before decoding.
        server.enqueue(answer("```json\n{\"amount\":25,\"type\":\"EXPENSE\",\"category\":\"餐饮\",\"isLedger\":true}\n```"))

        val intent = client.extractIntent("昨天午饭 25 元", listOf("餐饮", "交通"))

        assertEquals(ParsedLedgerIntent(amount = 25.0, type = "EXPENSE", category = "餐饮", isLedger = true), intent)
        val request = server.takeRequest()
        assertEquals("POST /api/v3/chat/completions", "${request.method} ${request.path}")
        assertEquals("Bearer k", request.getHeader("Authorization"))
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        assertEquals("m", body.getValue("model").jsonPrimitive.content)
        val messages = body.getValue("messages").jsonArray.map { it.jsonObject }
        assertEquals("user" to "昨天午饭 25 元", messages.last().let { it.getValue("role").jsonPrimitive.content to it.getValue("content").jsonPrimitive.content })
        // The first message is the system prompt, and it must end with the category names joined
        // by "、" in the order they were passed to extractIntent.
        assertTrue(messages.first().getValue("content").jsonPrimitive.content.endsWith("餐饮、交通"))
    }

    @Test
    fun generateInsightsDecodesTheCards() = runTest {
        server.enqueue(answer("""{"cards":[{"title":"外卖偏多","summary":"本月外卖占三成","detail":"试试自己做饭","tone":"WARNING"}]}"""))

        assertEquals(
            listOf(AiInsightCard("外卖偏多", "本月外卖占三成", "试试自己做饭", AiInsightTone.WARNING)),
            client.generateInsights("本月支出 3000 元")
        )
    }

    @Test
    fun anAnswerThatIsNotJsonGivesNull() = runTest {
        // The text contains braces but is not valid JSON, and the client returns null instead of
        // throwing.
        server.enqueue(answer("抱歉，我没看懂 {这句话}"))

        assertNull(client.extractIntent("你好", emptyList()))
    }

    /**
     * A 500 status surfaces as an IllegalStateException, unlike unreadable model text, which gives
     * null.
     */
    @Test(expected = IllegalStateException::class)
    fun aServerErrorThrows() = runTest {
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))

        client.generateInsights("本月支出 3000 元")
    }
}
