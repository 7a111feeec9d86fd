/*
 * Fetches a JSON catalog over HTTP, keeps it in a single cache file, and answers catalog and video
 * lookups from that file. refresh decides from the cache age whether to go to the network at all.
 * It then runs one fetch on a worker thread and hands the same result to every caller that queued
 * meanwhile. fetch sends a conditional GET and stores the body that MediaPolicy parsed or a
 * touched timestamp. cached and findVideo only ever read the disk copy.
 */
package com.normerex.aicoach.net

import com.normerex.aicoach.exercise.ExerciseVideo
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the public catalog from Supabase, caches it on disk, dedupes
 * concurrent refreshes, and exposes a synchronous catalog lookup for
 * offline-ready video resolution.
 *
 * Network results are delivered on a background thread; callers must marshal
 * to the UI thread themselves.
 */
class CatalogClient(
    private val cacheFile: File,
    private val supabaseUrl: String,
    private val anonKey: String,
    private val hosts: Set<String>,
    private val debug: Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** True only when the build carries a usable https Supabase URL (or a debug 127.0.0.1 fixture endpoint). */
    val configured: Boolean
        get() = supabaseUrl.startsWith("https://") ||
            (debug && supabaseUrl.startsWith("http://127.0.0.1"))

    // Guards inFlight and waiters together, so one fetch runs at a time and each queued callback
    // is either included in the batch being drained or starts the next fetch.
    private val lock = Any()
    private var inFlight = false
    private val waiters = mutableListOf<(JSONObject) -> Unit>()

    // Builds a new object on each call, so callers can add keys such as error without changing the
    // cache. With no readable cache it reports empty items and fetchedAt 0.
    fun cached(): JSONObject {
        val disk = readCache()
        val items = disk?.optJSONArray("items") ?: JSONArray()
        return JSONObject()
            .put("items", items)
            .put("fetchedAt", disk?.optLong("fetchedAt") ?: 0L)
            .put("configured", configured)
    }

    // Early exits call done right away on the caller's thread. Results that come from the network
    // call done on the worker thread.
    fun refresh(force: Boolean, online: Boolean, done: (JSONObject) -> Unit) {
        val disk = readCache()
        // With no cache, fetchedAt counts as 0, so age is the whole clock value and the cache can
        // never count as fresh.
        val age = clock() - (disk?.optLong("fetchedAt") ?: 0L)
        val inRetryWindow = disk != null && age < MIN_FORCE_MS
        // Example with a cache: at age 30 s the request is fresh even when forced. At 2 h it is
        // fresh unless forced. At 13 h it always goes to the network.
        val fresh = disk != null && (inRetryWindow || (!force && age < TTL_MS))
        // Forced refresh honours the retry-backoff window only *after* we have
        // a cache; an empty cache always gets a real attempt.
        if (!configured) {
            done(cached().put("fromNetwork", false).put("error", "not_configured"))
            return
        }
        if (fresh) {
            done(cached().put("fromNetwork", false))
            return
        }
        if (!online) {
            done(cached().put("fromNetwork", false).put("error", "offline"))
            return
        }
        val start: Boolean
        synchronized(lock) {
            waiters.add(done)
            start = !inFlight
            if (start) inFlight = true
        }
        // A fetch is already running, so this callback waits in waiters for that fetch's result.
        if (!start) return
        Thread({
            // Any RuntimeException from fetch is turned into a network error, so inFlight is still
            // reset and the waiting callbacks still run.
            val result = try {
                fetch(disk)
            } catch (e: RuntimeException) {
                cached().put("fromNetwork", false).put("error", "network")
            }
            // The list is copied and cleared under the lock, so a refresh arriving after this
            // point starts a new fetch rather than joining a batch that is already done.
            val callbacks = synchronized(lock) {
                inFlight = false
                waiters.toList().also { waiters.clear() }
            }
            for (cb in callbacks) cb(result)
        }).start()
    }

    private fun fetch(disk: JSONObject?): JSONObject {
        val conn = try {
            val url = URL(MediaPolicy.catalogUrl(supabaseUrl))
            url.openConnection() as HttpURLConnection
        } catch (e: IOException) {
            return cached().put("fromNetwork", false).put("error", "network")
        }
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            if (anonKey.isNotEmpty()) {
                conn.setRequestProperty("apikey", anonKey)
                conn.setRequestProperty("Authorization", "Bearer $anonKey")
            }
            // The ETag saved with the last 2xx response is sent back, so an unchanged catalog can
            // answer 304 with no body.
            val etag = disk?.optString("etag").orEmpty()
            if (etag.isNotEmpty()) conn.setRequestProperty("If-None-Match", etag)
            val code = conn.responseCode
            when {
                code == 304 -> {
                    // A 304 keeps the stored items and ETag and only restarts the age clock for
                    // the TTL and retry windows.
                    val touched = disk!!.put("fetchedAt", clock())
                    writeCache(touched)
                    return cached().put("fromNetwork", true)
                }
                code in 200..299 -> {
                    // The body text is cut to MAX_BYTES characters before MediaPolicy parses it.
                    val body = conn.inputStream.bufferedReader().use { it.readText() }.take(MAX_BYTES)
                    val items = MediaPolicy.parseRows(body, supabaseUrl, hosts, debug)
                    val record = JSONObject()
                        .put("fetchedAt", clock())
                        .put("etag", conn.getHeaderField("ETag") ?: "")
                        .put("items", items)
                    writeCache(record)
                    return cached().put("fromNetwork", true)
                }
                // fromNetwork is true because the server did answer, and the old cached items are
                // still returned with the error.
                code == 404 -> return cached().put("fromNetwork", true).put("error", "no_catalog")
                else -> return cached().put("fromNetwork", false)
                    .put("error", if (code >= 500) "server" else "http_$code")
            }
        } catch (e: SocketTimeoutException) {
            // This catch must come before the IOException catch because SocketTimeoutException is
            // a subclass of it.
            return cached().put("fromNetwork", false).put("error", "timeout")
        } catch (e: IOException) {
            return cached().put("fromNetwork", false).put("error", "network")
        } finally {
            conn.disconnect()
        }
    }

    // Returns null for a missing, unreadable or malformed file, and callers treat that the same as
    // having no cache.
    private fun readCache(): JSONObject? = try {
        if (cacheFile.exists()) JSONObject(cacheFile.readText()) else null
    } catch (e: IOException) {
        null
    } catch (e: JSONException) {
        null
    }

    private fun writeCache(json: JSONObject) {
        try {
            // The JSON is written to a sibling temp file first and then renamed over the cache, so
            // readers never parse a half-written file.
            val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(cacheFile)
        } catch (e: IOException) {
            // best effort – a failed cache write must not break the response
        }
    }

    fun clear() {
        cacheFile.delete()
    }

    /**
     * Synchronous catalog lookup: exact id first, then normalized name/alias.
     */
    fun findVideo(exerciseId: String, name: String): ExerciseVideo? {
        // The scan stops at the first exerciseId match anywhere in the list. Otherwise the first
        // item whose name or alias normalizes to key wins.
        val items = readCache()?.optJSONArray("items") ?: return null
        val key = MediaPolicy.normName(name)
        var nameMatch: JSONObject? = null
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (exerciseId.isNotEmpty() && item.optString("exerciseId") == exerciseId) return toVideo(item)
            // An empty normalized name never matches, so a blank name cannot pick an item by name.
            if (nameMatch == null && key.isNotEmpty()) {
                val names = mutableListOf(item.optString("name"))
                val aliases = item.optJSONArray("aliases")
                if (aliases != null) {
                    for (j in 0 until aliases.length()) names.add(aliases.optString(j))
                }
                if (names.any { n -> MediaPolicy.normName(n) == key }) nameMatch = item
            }
        }
        return nameMatch?.let { toVideo(it) }
    }

    // Returns null when the item has no video, even if its id matched.
    private fun toVideo(item: JSONObject): ExerciseVideo? {
        val video = item.optString("video")
        if (video.isEmpty()) return null
        // A literal "null" string is treated the same as a missing field.
        val trainer = item.optString("trainer").ifEmpty { null }?.takeUnless { t -> t == "null" }
        val license = item.optString("license").ifEmpty { null }?.takeUnless { l -> l == "null" }
        return ExerciseVideo(
            video,
            if (trainer != null) "Acme trainer $trainer" else "Acme",
            license ?: "Acme exercise library",
        )
    }

    companion object {
        /** Long cache window applied outside a forced refresh. */
        const val TTL_MS = 12L * 60L * 60L * 1000L

        /**
         * Minimum age of an existing cache before any network attempt, forced
         * or not.
         */
        const val MIN_FORCE_MS = 60L * 1000L

        /**
         * Limits how much of the response body fetch keeps before parsing.
         */
        private const val MAX_BYTES = 1024 * 1024
    }
}
