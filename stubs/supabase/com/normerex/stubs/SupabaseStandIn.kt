/*
 * STAND-IN for the app's Supabase project, which can't be had here: a small HTTPS server on this machine that
 * the build settings (src/main/res/values/strings.xml) point at. It serves
 *  - GET /rest/v1/exercise_media as PostgREST would answer the catalogue query: the rows of
 *    exercise_media.json beside this file, filtered by `published=eq.true`, ordered by `order`, cut to `limit`,
 *    projected on `select`; with an ETag and 304 for a matching If-None-Match; 401 without an apikey header;
 *  - POST /functions/v1/coach, the STAND-IN FOR THE AI MODEL: 401 without a bearer token, else a JSON answer
 *    built from the request body (no model runs).
 * Its TLS key store is made by the build (target/stub-tls.p12); the test JVM trusts it.
 */
package com.normerex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SupabaseStandIn {
    const val PORT = 54321

    /** Catalogue requests answered so far (any status). */
    val catalogRequests = AtomicInteger()

    /** The Authorization header of the last coach call. */
    @Volatile var lastAuthorization: String? = null

    private var server: HttpsServer? = null

    /** Starts the server once; a server already bound to [PORT] by this JVM is taken as running. */
    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0)
        } catch (_: BindException) {
            return
        }.apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/rest/v1/exercise_media") { answer(it, catalog(it)) }
            createContext("/functions/v1/coach") { answer(it, coach(it)) }
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
    }

    private class Reply(val status: Int, val body: String = "", val etag: String? = null)

    private fun answer(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        reply.etag?.let { exchange.responseHeaders.add("ETag", it) }
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun error(status: Int, message: String) = Reply(status, JSONObject().put("message", message).toString())

    private fun catalog(exchange: HttpExchange): Reply {
        catalogRequests.incrementAndGet()
        if (exchange.requestMethod != "GET") return error(405, "method not allowed")
        if (exchange.requestHeaders.getFirst("apikey").isNullOrEmpty()) return error(401, "No API key found in request")
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val table = JSONArray(File(System.getProperty("basedir", "."), "stubs/supabase/exercise_media.json").readText())
        var rows = (0 until table.length()).map { table.getJSONObject(it) }
        for ((column, condition) in query - setOf("order", "limit", "select")) {
            if (!condition.startsWith("eq.")) return error(400, "unsupported filter $condition")
            rows = rows.filter { it.opt(column)?.toString() == condition.removePrefix("eq.") }
        }
        query["order"]?.let { order ->
            val (column, direction) = (order.split('.') + "asc").take(2)
            rows = rows.sortedBy { it.optString(column) }.let { if (direction == "desc") it.reversed() else it }
        }
        query["limit"]?.toIntOrNull()?.let { rows = rows.take(it) }
        query["select"]?.split(',')?.let { columns ->
            rows = rows.map { row -> JSONObject().also { out -> columns.forEach { c -> if (row.has(c)) out.put(c, row.get(c)) } } }
        }
        val body = JSONArray(rows).toString()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) } + "\""
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) return Reply(304, etag = etag)
        return Reply(200, body, etag)
    }

    private fun coach(exchange: HttpExchange): Reply {
        if (exchange.requestMethod != "POST") return error(405, "method not allowed")
        val auth = exchange.requestHeaders.getFirst("Authorization")
        lastAuthorization = auth
        if (auth == null || !auth.startsWith("Bearer ") || auth.length == "Bearer ".length) return error(401, "missing bearer token")
        val request = try {
            JSONObject(exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (_: JSONException) {
            return error(400, "body is not JSON")
        }
        val messages = request.optJSONArray("messages") ?: JSONArray()
        val last = messages.optJSONObject(messages.length() - 1)
        val said = last?.optString("content")?.ifEmpty { null } ?: request.optString("prompt")
        return Reply(200, JSONObject()
            .put("reply", "Stand-in coach heard: $said")
            .put("messages", messages.length())
            .toString())
    }
}
