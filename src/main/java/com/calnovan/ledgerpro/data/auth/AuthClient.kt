/*
 * Wraps the account, sync and app-update HTTP endpoints as suspend calls. Each public method
 * builds a JSON body where one is needed and hands it to the private request helper. That helper
 * runs on the IO dispatcher, normalizes the base URL, adds a bearer token when one is given and
 * decodes the reply with the shared lenient Json instance. Exceptions thrown while building,
 * sending or decoding come back as a failed Result instead of propagating. For non-2xx replies,
 * parseErrorMessage and elementText pull the error text from the body.
 */
package com.calnovan.ledgerpro.data.auth

import com.calnovan.ledgerpro.model.AppActivationResponse
import com.calnovan.ledgerpro.model.AppUpdateInfoResponse
import com.calnovan.ledgerpro.model.LoginResponse
import com.calnovan.ledgerpro.model.ProfileUpdateResponse
import com.calnovan.ledgerpro.model.SendCodeResponse
import com.calnovan.ledgerpro.model.StorageMode
import com.calnovan.ledgerpro.model.SyncSnapshotMetaResponse
import com.calnovan.ledgerpro.model.SyncSnapshotResponse
import com.calnovan.ledgerpro.model.UserProfileResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class AuthClient {
    /**
     * ignoreUnknownKeys keeps decoding working when replies carry extra fields, and explicitNulls
     * = false lets absent keys decode as null for nullable properties.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * One client is reused by every call, and a call that exceeds these limits throws inside
     * request, so it ends as a failed Result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun sendEmailCode(baseUrl: String, email: String): Result<SendCodeResponse> {
        val payload = buildJsonObject {
            put("email", email.trim())
        }.toString()
        return request(baseUrl, "/api/auth/email/send-code", "POST", payload = payload) {
            json.decodeFromString(it)
        }
    }

    suspend fun loginWithEmailCode(
        baseUrl: String,
        email: String,
        code: String,
        nickname: String?
    ): Result<LoginResponse> {
        val payload = buildJsonObject {
            put("email", email.trim())
            put("code", code.trim())
            // A null, empty or whitespace-only nickname leaves the key out entirely rather than
            // sending a blank value.
            nickname?.trim()?.takeIf { it.isNotBlank() }?.let { put("nickname", it) }
        }.toString()
        return request(baseUrl, "/api/auth/email/login", "POST", payload = payload) {
            json.decodeFromString(it)
        }
    }

    suspend fun getCurrentUser(baseUrl: String, accessToken: String): Result<UserProfileResponse> {
        return request(baseUrl, "/api/auth/me", "GET", accessToken = accessToken) {
            json.decodeFromString(it)
        }
    }

    suspend fun updateProfile(
        baseUrl: String,
        accessToken: String,
        nickname: String? = null,
        avatarDataUrl: String? = null,
        storageMode: StorageMode? = null,
        autoSyncEnabled: Boolean? = null
    ): Result<ProfileUpdateResponse> {
        // Only non-null arguments become keys, so a call with none sends "{}". A blank nickname is
        // dropped after trimming, while avatarDataUrl is sent exactly as given. storageMode is
        // sent as its enum constant name.
        val payload = buildJsonObject {
            nickname?.trim()?.takeIf { it.isNotBlank() }?.let { put("nickname", it) }
            avatarDataUrl?.let { put("avatarDataUrl", it) }
            storageMode?.let { put("storageMode", it.name) }
            autoSyncEnabled?.let { put("autoSyncEnabled", it) }
        }.toString()
        return request(baseUrl, "/api/auth/profile", "PATCH", payload = payload, accessToken = accessToken) {
            json.decodeFromString(it)
        }
    }

    suspend fun downloadSnapshot(baseUrl: String, accessToken: String): Result<SyncSnapshotResponse> {
        return request(baseUrl, "/api/sync/snapshot", "GET", accessToken = accessToken) {
            json.decodeFromString(it)
        }
    }

    suspend fun getSnapshotMeta(baseUrl: String, accessToken: String): Result<SyncSnapshotMetaResponse> {
        return request(baseUrl, "/api/sync/snapshot/meta", "GET", accessToken = accessToken) {
            json.decodeFromString(it)
        }
    }

    suspend fun uploadSnapshot(baseUrl: String, accessToken: String, payload: String): Result<SyncSnapshotResponse> {
        // The snapshot text is stored as a JSON string under "payload", so JSON content arrives
        // escaped, for example {"payload":"{\"a\":1}"}.
        val body = buildJsonObject {
            put("payload", payload)
        }.toString()
        return request(baseUrl, "/api/sync/snapshot", "PUT", payload = body, accessToken = accessToken) {
            json.decodeFromString(it)
        }
    }

    /**
     * Sent as a DELETE with no body, and the reply is decoded as a SyncSnapshotResponse.
     */
    suspend fun clearCloudAccountData(baseUrl: String, accessToken: String): Result<SyncSnapshotResponse> {
        return request(baseUrl, "/api/auth/account-data", "DELETE", accessToken = accessToken) {
            json.decodeFromString(it)
        }
    }

    suspend fun getLatestAppUpdate(baseUrl: String): Result<AppUpdateInfoResponse> {
        return request(baseUrl, "/api/app/update", "GET") {
            json.decodeFromString(it)
        }
    }

    suspend fun reportAppActivation(
        baseUrl: String,
        installId: String,
        versionName: String,
        versionCode: Int
    ): Result<AppActivationResponse> {
        // Unlike the profile and sync calls, this request carries no access token.
        val payload = buildJsonObject {
            put("installId", installId)
            put("versionName", versionName)
            put("versionCode", versionCode)
        }.toString()
        return request(baseUrl, "/api/app/activate", "POST", payload = payload) {
            json.decodeFromString(it)
        }
    }

    private fun normalizeBaseUrl(baseUrl: String): String {
        val normalized = baseUrl.trim().removeSuffix("/")
        if (normalized.isBlank()) {
            throw IllegalStateException("请先配置账户服务地址")
        }
        return if (
            normalized.startsWith("http://") ||
            normalized.startsWith("https://")
        ) normalized else "https://$normalized"
    }

    /**
     * The whole body runs on Dispatchers.IO because execute() blocks the calling thread until the
     * reply arrives.
     */
    private suspend fun <T> request(
        baseUrl: String,
        path: String,
        method: String,
        payload: String? = null,
        accessToken: String? = null,
        parser: (String) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val requestBuilder = Request.Builder()
                .url("${normalizeBaseUrl(baseUrl)}$path")
            // A blank token is treated like null, so no Authorization header is sent.
            accessToken?.takeIf { it.isNotBlank() }?.let {
                requestBuilder.header("Authorization", "Bearer $it")
            }
            // GET and DELETE carry no body. POST, PUT and PATCH send "{}" when payload is null,
            // and any other method name fails the call.
            when (method) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.method(
                    method,
                    (payload ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                "PUT" -> requestBuilder.method(
                    method,
                    (payload ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                "PATCH" -> requestBuilder.method(
                    method,
                    (payload ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                "DELETE" -> requestBuilder.delete()
                else -> throw IllegalStateException("Unsupported method: $method")
            }
            val response = client.newCall(requestBuilder.build()).execute()
            // use closes the response even when the status check or the parser throws.
            response.use {
                // A missing body becomes "", which then either feeds parseErrorMessage or makes
                // decoding throw, so the call fails.
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException(parseErrorMessage(body, response.code))
                }
                parser(body)
            }
        }
    }

    /**
     * message wins over error. For example, {"error":{"message":"y"}} gives "y", while a non-JSON
     * body with status 500 gives the fallback text ending in 500.
     */
    private fun parseErrorMessage(body: String, code: Int): String {
        val element = runCatching { json.parseToJsonElement(body) }.getOrNull()
        if (element is JsonObject) {
            element["message"]?.let { return elementText(it) }
            element["error"]?.let { return elementText(it) }
        }
        return "请求失败：$code"
    }

    /**
     * Arrays are joined with "；", so ["a","b"] gives "a；b". Objects recurse into their own message
     * key, or else fall back to their raw JSON text.
     */
    private fun elementText(element: JsonElement): String {
        return when (element) {
            is JsonPrimitive -> element.content
            is JsonArray -> element.joinToString("；") { elementText(it) }
            is JsonObject -> element["message"]?.let(::elementText) ?: element.toString()
            else -> element.toString()
        }
    }
}
