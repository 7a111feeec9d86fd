package com.normerex.aicoach.net

import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Policy for the Supabase exercise media catalogue.
 *
 * Every media URL that [parseRows] emits must be https on an allowlisted host; rows
 * whose video URL fails that are dropped.
 */
object MediaPolicy {

    const val BUCKET = "exercise-media"

    /** Canonical group vocabulary — the taxonomy can't be widened by remote data. */
    val GROUPS = setOf("Chest", "Back", "Legs", "Shoulders", "Arms", "Core", "Full Body")

    /** Storage object paths we accept (traversal checked separately). */
    private val PATH = Regex("^[A-Za-z0-9_./-]+$")

    /** Accepted shape for a server-assigned exercise_id. */
    private val EXERCISE_ID = Regex("^[0-9A-Za-z_-]{1,120}$")

    /** Lowercase a-z + 0-9 only — drops spaces, punctuation and umlauts. */
    fun normName(s: String): String =
        s.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }

    /** supabaseHost ∪ non-empty csv entries, all lowercased, in insertion order. */
    fun allowedHosts(supabaseUrl: String, extraHosts: String): Set<String> {
        val out = LinkedHashSet<String>()
        hostOf(supabaseUrl)?.let { out.add(it) }
        extraHosts.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.forEach { out.add(it) }
        return out
    }

    /** Lowercased host of [url]; null if unparseable or empty. */
    fun hostOf(url: String): String? = try {
        URL(url).host?.lowercase()?.takeIf { it.isNotEmpty() }
    } catch (e: MalformedURLException) { null }

    /**
     * A media URL is load-worthy only if it is https on an allowlisted host. Debug builds
     * may additionally accept http to local hosts for local testing.
     */
    fun isAllowedMediaUrl(url: String, hosts: Set<String>, debug: Boolean): Boolean {
        val u = try { URL(url) } catch (e: MalformedURLException) { return false }
        val host = u.host?.lowercase() ?: return false
        if (u.protocol == "https" && host in hosts) return true
        return debug && u.protocol == "http" && (host == "127.0.0.1" || host == "localhost")
    }

    /** Compose + validate a public Storage object URL, or null for a bad path. */
    fun storageUrl(supabaseUrl: String, path: String): String? {
        if (!PATH.matches(path) || ".." in path) return null
        return "${supabaseUrl.trimEnd('/')}/storage/v1/object/public/$BUCKET/${path.trimStart('/')}"
    }

    /** REST URL for the published catalogue manifest. */
    fun catalogUrl(supabaseUrl: String): String =
        "${supabaseUrl.trimEnd('/')}/rest/v1/exercise_media" +
            "?published=eq.true&order=name.asc&limit=500" +
            "&select=id,exercise_id,name,aliases,muscle_group,category," +
            "muscles,equipment,level,video_path,video_url,thumb_path,thumb_url,duration_s,trainer,license"

    /**
     * Parse + defensively validate a PostgREST JSON-array body; an unparseable body
     * yields an empty array.
     * Rows without ≥2-char name, canonical group, or a valid video URL are dropped.
     */
    fun parseRows(json: String, supabaseUrl: String, hosts: Set<String>, debug: Boolean): JSONArray {
        val rows = try { JSONArray(json) } catch (e: JSONException) { return JSONArray() }
        val out = JSONArray()

        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue

            val name = optStringOrNull(r, "name").orEmpty().take(80)
            val group = r.optString("muscle_group")
            if (name.length < 2 || group !in GROUPS) continue

            // Prefer the allowlisted storage PATH; fall back to an absolute URL.
            val video = resolve(r, "video_path", "video_url", supabaseUrl, hosts, debug) ?: continue
            val thumb = resolve(r, "thumb_path", "thumb_url", supabaseUrl, hosts, debug) ?: JSONObject.NULL

            val aliases = JSONArray()
            r.optJSONArray("aliases")?.let { arr ->
                for (j in 0 until minOf(arr.length(), 10)) {
                    val a = arr.optString(j).trim().take(80)
                    if (a.isNotEmpty()) aliases.put(a)
                }
            }

            out.put(
                JSONObject()
                    .put("id", r.optString("id").take(64))
                    .put("exerciseId", optStringOrNull(r, "exercise_id")?.takeIf { EXERCISE_ID.matches(it) } ?: JSONObject.NULL)
                    .put("name", name)
                    .put("aliases", aliases)
                    .put("group", group)   // canonical-validated above
                    .put("category", (if (r.isNull("category")) "Strength" else r.optString("category")).take(40))
                    .put("muscles", optStringOrNull(r, "muscles")?.take(120) ?: JSONObject.NULL)
                    .put("equipment", optStringOrNull(r, "equipment")?.take(120) ?: JSONObject.NULL)
                    .put("level", optStringOrNull(r, "level")?.take(40) ?: JSONObject.NULL)
                    .put("video", video)
                    .put("thumb", thumb)
                    .put("durationS", if (r.has("duration_s") && !r.isNull("duration_s")) r.optInt("duration_s") else JSONObject.NULL)
                    .put("trainer", optStringOrNull(r, "trainer")?.take(60) ?: JSONObject.NULL)
                    .put("license", optStringOrNull(r, "license")?.take(160) ?: JSONObject.NULL)
            )
        }
        return out
    }

    /** Resolve a media URL from a path (preferred) or absolute URL; validate before use. */
    private fun resolve(r: JSONObject, pathKey: String, urlKey: String, supabaseUrl: String, hosts: Set<String>, debug: Boolean): String? {
        val viaPath = optStringOrNull(r, pathKey)?.let { storageUrl(supabaseUrl, it) }
        if (viaPath != null && isAllowedMediaUrl(viaPath, hosts, debug)) return viaPath

        val viaUrl = optStringOrNull(r, urlKey)
        if (viaUrl != null && isAllowedMediaUrl(viaUrl, hosts, debug)) return viaUrl

        return null
    }

    private fun optStringOrNull(obj: JSONObject, key: String): String? =
        if (!obj.has(key) || obj.isNull(key)) null else obj.optString(key).trim().takeIf { it.isNotEmpty() }
}
