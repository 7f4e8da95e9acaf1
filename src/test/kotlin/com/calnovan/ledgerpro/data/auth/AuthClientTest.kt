/*
 * Tests the auth HTTP client against MockWebServer. Every call takes the base URL as an argument
 * and returns a Result. The tests check the method, path, body and Authorization header of the
 * request that was sent. They also check how an error body becomes the failure message, that a
 * blank base URL fails before any network call, and that a base URL without a scheme is reached
 * over HTTPS.
 */
package com.calnovan.ledgerpro.data.auth

import kotlinx.coroutines.test.runTest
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
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    private val server = MockWebServer()
    /**
     * One client serves every test, because the server address is passed into each call and not
     * held by the client.
     */
    private val client = AuthClient()
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        server.start()
        baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun sendEmailCodePostsTheTrimmedEmail() = runTest {
        server.enqueue(MockResponse().setBody("""{"success":true,"message":"已发送","resendAfterSeconds":60}"""))

        val result = client.sendEmailCode(baseUrl, "  ann@example.com ")

        assertEquals(60, result.getOrThrow().resendAfterSeconds)
        val request = server.takeRequest()
        assertEquals("POST /api/auth/email/send-code", "${request.method} ${request.path}")
        // The spaces around the email are trimmed before the body is serialised, and the email is
        // the only field.
        assertEquals("""{"email":"ann@example.com"}""", request.body.readUtf8())
        // A call made without a token sends no Authorization header at all.
        assertNull(request.getHeader("Authorization"))
    }

    @Test
    fun authorisedCallSendsTheBearerToken() = runTest {
        server.enqueue(MockResponse().setBody("""{"success":true,"user":{"id":"u-1","email":"ann@example.com"}}"""))

        val result = client.getCurrentUser(baseUrl, "tok-1")

        assertEquals("u-1", result.getOrThrow().user.id)
        val request = server.takeRequest()
        assertEquals("GET /api/auth/me", "${request.method} ${request.path}")
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
    }

    @Test
    fun errorBodyMessageBecomesTheFailureMessage() = runTest {
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message":"验证码错误"}"""))

        val result = client.loginWithEmailCode(baseUrl, "ann@example.com", "000000", null)

        assertEquals("验证码错误", result.exceptionOrNull()?.message)
    }

    @Test
    fun errorBodyWithoutMessageNamesTheStatus() = runTest {
        // The body is HTML, so no message can be read from it, and the failure falls back to
        // naming the status code.
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))

        assertEquals("请求失败：500", client.sendEmailCode(baseUrl, "ann@example.com").exceptionOrNull()?.message)
    }

    @Test
    fun blankBaseUrlFailsWithoutARequest() = runTest {
        val result = client.sendEmailCode("  ", "ann@example.com")

        assertEquals("请先配置账户服务地址", result.exceptionOrNull()?.message)
        // A request count of zero proves the blank address is rejected before anything is sent.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun baseUrlWithoutSchemeIsCalledOverHttps() = runTest {
        val body = """{"success":true,"message":"ok"}"""
        // This is a plain HTTP/1.1 reply written by hand; a client speaking plain HTTP to this
        // socket would read it and succeed.
        val ok = "HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body"
        val accepted = mutableListOf<Socket>()
        // ServerSocket(0) takes a free port. The daemon thread accepts each connection and writes
        // the plain reply. When use closes the socket, accept throws and runCatching ends the loop
        // quietly.
        ServerSocket(0).use { plain ->
            thread(isDaemon = true) {
                runCatching { while (true) plain.accept().also { accepted += it }.getOutputStream().write(ok.toByteArray()) }
            }
            val result = client.sendEmailCode("127.0.0.1:${plain.localPort}", "ann@example.com")
            // An SSLException shows the client attempted TLS against the plain socket, so the
            // scheme-less address was called over https. The exception text is the assertion
            // message, to help when the test fails.
            assertTrue("${result.exceptionOrNull()}", result.exceptionOrNull() is SSLException)
        }
        // The sockets the fake server accepted are closed once the server socket itself is closed.
        accepted.forEach { it.close() }
    }
}
