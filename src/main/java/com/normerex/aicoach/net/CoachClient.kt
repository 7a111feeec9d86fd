package com.normerex.aicoach.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP fetch for the AI Coach: a JSON POST with auth headers, answered by a JSON body.
 */
object CoachClient {

    /**
     * status 0 means no HTTP response arrived. error is set only for local outcomes: a synthetic
     * 413, a timeout or a network failure.
     */
    data class Result(val status: Int, val text: String, val error: String? = null)

    /** Hard cap on an outbound coach body. */
    const val MAX_BODY_BYTES = 65_536

    /** Builds the `apikey` and bearer `Authorization` headers, falling back to `anonKey` as the bearer token. */
    fun authHeaders(anonKey: String, storedSession: String?, nowSeconds: Long): Map<String, String> = buildMap {
        if (anonKey.isNotEmpty()) {
            put("apikey", anonKey)
        }
        // With no usable session token the anon key becomes the bearer, so an anonymous caller
        // still sends both headers.
        val token = accessToken(storedSession, nowSeconds) ?: anonKey
        if (token.isNotEmpty()) {
            put("Authorization", "Bearer $token")
        }
    }

    /**
     * Conservative: returns null for missing, malformed, or known-expired credentials (with a 30 s
     * margin). A token without a recorded expiry is still returned.
     */
    fun accessToken(storedSession: String?, nowSeconds: Long): String? {
        if (storedSession.isNullOrBlank()) return null
        return try {
            val parsed = JSONObject(storedSession)
            // The session may sit under "currentSession" or at the top level of the stored JSON.
            val session = parsed.optJSONObject("currentSession") ?: parsed
            val token = session.optString("access_token")
            if (token.isEmpty()) return null
            val expiresAt = session.optLong("expires_at", 0L)
            // expires_at is in epoch seconds, and 0 means no recorded expiry. With now = 1000,
            // expires_at 1030 gives null and 1031 gives the token.
            if (expiresAt == 0L || expiresAt > nowSeconds + 30) token else null
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Only https is ever allowed; debug builds may additionally target loopback over http.
     */
    fun isAllowedUrl(url: String, debug: Boolean): Boolean {
        val parsed = try {
            URL(url)
        } catch (_: IOException) {
            return false
        }
        if (parsed.protocol == "https" && !parsed.host.isNullOrEmpty()) return true
        return debug && parsed.protocol == "http" && (parsed.host == "127.0.0.1" || parsed.host == "localhost")
    }

    fun post(url: String, body: String, headers: Map<String, String>): Result {
        val bytes = body.toByteArray()
        // The cap counts UTF-8 bytes, not characters, so multi-byte text reaches it sooner.
        if (bytes.size > MAX_BODY_BYTES) return Result(413, "", "request too large")
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 25_000
                connection.doOutput = true
                connection.useCaches = false
                // A 3xx is returned as its own status instead of being followed.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                // Caller headers are set after the defaults, so they can replace Content-Type or
                // Accept.
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                connection.outputStream.use { it.write(bytes) }

                val status = connection.responseCode
                val stream = if (status >= HttpURLConnection.HTTP_BAD_REQUEST) connection.errorStream else connection.inputStream
                // errorStream can be null, which yields empty text. Reads are cut to 262,144
                // characters.
                val text = stream?.bufferedReader()?.use { it.readText() }?.take(256 * 1024).orEmpty()
                Result(status, text)
            } finally {
                connection.disconnect()
            }
        } catch (_: SocketTimeoutException) {
            Result(0, "", "timeout")
        } catch (_: IOException) {
            Result(0, "", "network")
        }
    }
}
