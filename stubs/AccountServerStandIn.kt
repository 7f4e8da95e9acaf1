// Stand-in for the outside account and sync server that AuthClient calls (e-mail code sign-in,
// profile, cloud snapshot, app update and activation). In-memory only, for tests and local start;
// not the real server. The e-mail "delivery" of a code is a console line.
package stubs

import kotlinx.serialization.json.*
import okhttp3.mockwebserver.*
import okio.Buffer
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

class AccountServerStandIn(
    private val latestVersionName: String = "1.0.5",
    private val latestVersionCode: Int = 6,
    port: Int = 0,
) {
    data class Activation(val installId: String, val versionName: String?, val versionCode: Int?)

    private class User(
        val id: String, val email: String, var nickname: String?, var avatarDataUrl: String? = null,
        var storageMode: String = "LOCAL", var autoSyncEnabled: Boolean = false, var lastLoginAt: String? = null,
        var payload: String? = null, var updatedAt: String? = null,
    )

    private val lock = Any()
    private val random = SecureRandom()
    private val codes = HashMap<String, String>()
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()
    private val activations = ArrayList<Activation>()
    private var downloads = 0
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                runCatching { handle(request) }.getOrElse { fail(500, "服务异常：${it.message}") }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    val baseUrl: String = "http://127.0.0.1:${server.port}"

    fun shutdown() = server.shutdown()

    fun codeFor(email: String): String? = synchronized(lock) { codes[key(email)] }
    fun snapshotFor(email: String): String? = synchronized(lock) { users[key(email)]?.payload }
    fun activations(): List<Activation> = synchronized(lock) { activations.toList() }
    fun downloadServed(): Boolean = synchronized(lock) { downloads > 0 }

    private fun key(email: String) = email.trim().lowercase()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val route = "${request.method} $path"
        return when (route) {
            "POST /api/auth/email/send-code" -> sendCode(body(request))
            "POST /api/auth/email/login" -> login(body(request))
            "GET /api/app/update" -> update()
            "POST /api/app/activate" -> activate(body(request))
            "GET /api/auth/me", "PATCH /api/auth/profile", "PUT /api/sync/snapshot",
            "GET /api/sync/snapshot", "GET /api/sync/snapshot/meta", "DELETE /api/auth/account-data" -> {
                val user = userOf(request) ?: return fail(401, "登录已失效，请重新登录")
                synchronized(lock) { signedIn(route, user, request) }
            }
            "GET /downloads/ledger-$latestVersionName.apk" -> download()
            else -> fail(404, "未找到")
        }
    }

    private fun signedIn(route: String, user: User, request: RecordedRequest): MockResponse = when (route) {
        "GET /api/auth/me" -> ok(buildJsonObject { put("success", true); put("user", userJson(user)) })
        "PATCH /api/auth/profile" -> updateProfile(user, body(request))
        "PUT /api/sync/snapshot" -> {
            val payload = (body(request)["payload"] as? JsonPrimitive)?.takeIf { it.isString }
            if (payload == null) fail(400, "缺少同步数据") else {
                user.payload = payload.content
                user.updatedAt = Instant.now().toString()
                ok(buildJsonObject { put("success", true); put("message", "云端同步成功"); put("updatedAt", user.updatedAt) })
            }
        }
        "GET /api/sync/snapshot" -> ok(buildJsonObject {
            put("success", true); put("payload", user.payload); put("updatedAt", user.updatedAt)
        })
        "GET /api/sync/snapshot/meta" -> {
            val parsed = runCatching { Json.parseToJsonElement(user.payload ?: "").jsonObject }.getOrNull()
            fun count(name: String) = (parsed?.get(name) as? JsonArray)?.size ?: 0
            ok(buildJsonObject {
                put("success", true); put("hasPayload", user.payload != null); put("updatedAt", user.updatedAt)
                putJsonObject("meta") {
                    put("records", count("records")); put("categories", count("categories"))
                    put("budgets", count("budgets")); put("smartChat", count("smartChat"))
                }
            })
        }
        else -> { // DELETE /api/auth/account-data
            user.payload = null; user.updatedAt = null; user.storageMode = "LOCAL"; user.autoSyncEnabled = false
            ok(buildJsonObject { put("success", true); put("message", "云端数据已清除") })
        }
    }

    private fun sendCode(body: JsonObject): MockResponse {
        val email = text(body, "email")?.trim().orEmpty()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return fail(400, "邮箱格式不正确")
        val code = (100000 + random.nextInt(900000)).toString()
        synchronized(lock) { codes[key(email)] = code }
        println("[account stand-in] code for $email: $code")
        return ok(buildJsonObject {
            put("success", true); put("message", "验证码已发送"); put("expiresInMinutes", 10); put("resendAfterSeconds", 60)
        })
    }

    private fun login(body: JsonObject): MockResponse {
        val email = text(body, "email")?.trim().orEmpty()
        val code = text(body, "code")?.trim()
        synchronized(lock) {
            if (email.isBlank() || code.isNullOrBlank() || codes[key(email)] != code) return fail(400, "验证码错误或已过期")
            codes.remove(key(email))
            val user = users.getOrPut(key(email)) {
                User("u-" + UUID.randomUUID().toString().take(8), email, text(body, "nickname")?.trim()?.ifBlank { null })
            }
            user.lastLoginAt = Instant.now().toString()
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = user
            return ok(buildJsonObject { put("success", true); put("message", "登录成功"); put("accessToken", token); put("user", userJson(user)) })
        }
    }

    private fun updateProfile(user: User, body: JsonObject): MockResponse {
        val mode = text(body, "storageMode")
        if (mode != null && mode != "LOCAL" && mode != "CLOUD") return fail(400, "存储模式不正确")
        if (body.containsKey("nickname")) user.nickname = text(body, "nickname")?.trim()?.ifBlank { null }
        if (body.containsKey("avatarDataUrl")) user.avatarDataUrl = text(body, "avatarDataUrl")?.ifBlank { null }
        if (mode != null) user.storageMode = mode
        (body["autoSyncEnabled"] as? JsonPrimitive)?.booleanOrNull?.let { user.autoSyncEnabled = it }
        return ok(buildJsonObject { put("success", true); put("message", "资料已更新"); put("user", userJson(user)) })
    }

    private fun update(): MockResponse = ok(buildJsonObject {
        put("success", true); put("latestVersionName", latestVersionName); put("latestVersionCode", latestVersionCode)
        put("minimumSupportedVersionCode", 1)
        putJsonArray("notes") { add(JsonPrimitive("版本 $latestVersionName 的更新说明（本地替身）")) }
        put("downloadUrl", "$baseUrl/downloads/ledger-$latestVersionName.apk")
        put("force", false)
    })

    private fun download(): MockResponse {
        synchronized(lock) { downloads++ }
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().writeUtf8("PK\u0003\u0004 stand-in apk $latestVersionName"))
    }

    private fun activate(body: JsonObject): MockResponse {
        val installId = text(body, "installId")?.takeIf { it.isNotBlank() } ?: return fail(400, "缺少安装标识")
        val code = (body["versionCode"] as? JsonPrimitive)?.intOrNull
        synchronized(lock) { activations += Activation(installId, text(body, "versionName"), code) }
        return ok(buildJsonObject { put("success", true); put("message", "已激活") })
    }

    private fun userOf(request: RecordedRequest): User? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return synchronized(lock) { tokens[token] }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id); put("email", user.email); put("nickname", user.nickname)
        put("avatarDataUrl", user.avatarDataUrl); put("storageMode", user.storageMode)
        put("autoSyncEnabled", user.autoSyncEnabled); put("lastLoginAt", user.lastLoginAt)
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { Json.parseToJsonElement(request.body.readUtf8()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())

    private fun text(body: JsonObject, name: String): String? = (body[name] as? JsonPrimitive)?.contentOrNull

    private fun ok(json: JsonElement, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    private fun fail(code: Int, message: String) = ok(buildJsonObject { put("message", message) }, code)
}
