package com.normerex.aicoach.exercise

import java.net.URI
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

/**
 * Manifest-backed provider; the manifest JSON is parsed with [parse] on construction. An entry is
 * kept only when it carries everything a demonstration video must, and anything else is dropped:
 *  - a non-empty `exerciseId`;
 *  - a `url` (or `verified_video_url`), over https only;
 *  - a non-blank source (`source` or `videoSource`) and `license`;
 *  - either a `verificationStatus` of `"verified"`, or, when no `verificationStatus` is present,
 *    a `rightsVerified` flag that is true.
 * When an `exerciseId` appears more than once, the first valid entry wins. Provenance fields
 * (`videoId`, `licenseUrl`, `author`, `authorUrl`, `sourcePage`, `durationSec`, `bytes`) are
 * optional and set to null unless valid.
 */
class ManifestVideoProvider(manifestJson: String?) : ExerciseVideoProvider {

    private val videos: Map<String, ExerciseVideo> = parse(manifestJson)

    override fun videoFor(exerciseId: String): ExerciseVideo? = videos[exerciseId]

    override fun exerciseIds(): Set<String> = videos.keys

    /**
     * Ids that share one URL collapse to a single element here, so this set can be smaller than
     * exerciseIds().
     */
    override fun verifiedUrls(): Set<String> = videos.values.mapTo(HashSet()) { it.url }

    /** How many entries survived parsing. */
    val size: Int get() = videos.size

    companion object {
        fun parse(json: String?): Map<String, ExerciseVideo> {
            if (json.isNullOrBlank()) return emptyMap()
            // Expects an object with a `videos` array; anything else yields no videos.
            val arr = try {
                JSONObject(json).optJSONArray("videos")
            } catch (_: JSONException) {
                null
            } ?: return emptyMap()
            val out = mutableMapOf<String, ExerciseVideo>()
            for (index in 0 until arr.length()) {
                val o = arr.optJSONObject(index) ?: continue
                val id = o.optString("exerciseId")
                // optString gives "" for a missing key, so verified_video_url is read only when
                // url is absent or empty. The url is not trimmed; surrounding spaces make URI
                // parsing fail and the entry is dropped.
                val url = o.optString("url").ifEmpty { o.optString("verified_video_url") }
                val source = o.optString("source").ifEmpty { o.optString("videoSource") }.trim()
                val license = o.optString("license").trim()
                // A present verificationStatus other than "verified" overrides rightsVerified.
                val notVerified = o.optString("verificationStatus") != "verified" &&
                    (o.has("verificationStatus") || !o.optBoolean("rightsVerified"))
                // source and license were trimmed above, so whitespace-only values count as empty
                // here.
                if (id.isEmpty() || source.isEmpty() || license.isEmpty() || notVerified || !isHttps(url)) continue
                // All checks run before insertion, so an earlier invalid entry never blocks a
                // later valid one for the same id; among valid entries the first wins.
                out.putIfAbsent(
                    id,
                    ExerciseVideo(
                        url = url,
                        source = source.take(120),
                        license = license.take(120),
                        videoId = o.optString("videoId").takeIf { it.isNotEmpty() }?.take(120),
                        licenseUrl = o.optString("licenseUrl").takeIf { isHttps(it) },
                        author = o.optString("author").trim().takeIf { it.isNotEmpty() }?.take(200),
                        authorUrl = o.optString("authorUrl").takeIf { isHttps(it) },
                        sourcePage = o.optString("sourcePage").takeIf { isHttps(it) },
                        durationSec = o.optDouble("durationSec")
                            .takeIf { !it.isNaN() && it > 0 }, // absent → NaN from optDouble
                        bytes = o.optLong("bytes", 0L).takeIf { it > 0 },
                    ),
                )
            }
            return out
        }

        /** https scheme AND a non-empty host — `http`/host-less URLs are rejected. */
        fun isHttps(url: String): Boolean = try {
            val u = URI(url)
            u.scheme == "https" && !u.host.isNullOrEmpty()
        } catch (_: URISyntaxException) {
            false
        }
    }
}
