/*
 * Sends typed requests to a server as JSON over HTTP and decodes the replies into typed responses.
 * Each public call serializes its request, passes it to the private post helper and decodes the
 * returned text. Enroll goes without a bearer header, while checkin and event add one when a token
 * is set. Network errors, non-2xx statuses and decode errors all come back as a failed Result
 * instead of being thrown.
 */
package com.lorlatra.mdmagent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class ApiClient(
    private val serverUrl: String,
    private val token: String? = null
) {
    /**
     * When encoding, null fields and fields still at their defaults are left out. When decoding,
     * keys the response types lack are ignored.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val mediaType = "application/json; charset=utf-8".toMediaType()

    private fun endpoint(path: String): String {
        val base = if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/"
        return base + path.trimStart('/')
    }

    // Sends a JSON POST on the IO dispatcher; non-2xx responses become a failure carrying the body text.
    private suspend fun post(path: String, body: String, autenticado: Boolean): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val builder = Request.Builder()
                .url(endpoint(path))
                .post(body.toRequestBody(mediaType))
            // A null or blank token sends the request with no Authorization header, even when
            // autenticado is true.
            if (autenticado && !token.isNullOrBlank()) {
                builder.header("Authorization", "Bearer $token")
            }
            client.newCall(builder.build()).execute().use { response ->
                val texto = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error("HTTP ${response.code}: $texto")
                }
                texto
            }
        }
    }

    suspend fun enroll(req: EnrollRequest): Result<EnrollResponse> =
        post("enroll/", json.encodeToString(req), false).mapCatching {
            json.decodeFromString<EnrollResponse>(it)
        }

    suspend fun checkin(req: CheckinRequest): Result<CheckinResponse> =
        post("checkin/", json.encodeToString(req), true).mapCatching {
            json.decodeFromString<CheckinResponse>(it)
        }

    suspend fun evento(req: EventRequest): Result<EventResponse> =
        post("event/", json.encodeToString(req), true).mapCatching {
            json.decodeFromString<EventResponse>(it)
        }

    /**
     * Uses the same Json settings as the network calls, so desserializarCheckin can read back what
     * this writes.
     */
    fun serializar(req: CheckinRequest): String = json.encodeToString(req)

    fun desserializarCheckin(texto: String): CheckinRequest = json.decodeFromString(texto)
}
