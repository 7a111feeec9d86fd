package com.normerex.aicoach.exercise

import org.json.JSONObject

/**
 * A verified, licensed demonstration video for one canonical exercise. Only constructed from
 * vetted entries loaded by [ManifestVideoProvider]. The [url]/[source]/[license] triple is always
 * present; the provenance fields are optional.
 */
data class ExerciseVideo(
    val url: String,
    val source: String,
    val license: String,
    val videoId: String? = null,
    val licenseUrl: String? = null,
    val author: String? = null,
    val authorUrl: String? = null,
    val sourcePage: String? = null,
    val durationSec: Double? = null,
    val bytes: Long? = null,
) {
    /** URL/source/license always; absent provenance keys are written as JSON null. */
    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .put("source", source)
        .put("license", license)
        .put("videoId", videoId ?: JSONObject.NULL)
        .put("licenseUrl", licenseUrl ?: JSONObject.NULL)
        .put("author", author ?: JSONObject.NULL)
        .put("authorUrl", authorUrl ?: JSONObject.NULL)
        .put("sourcePage", sourcePage ?: JSONObject.NULL)
        .put("durationSec", durationSec ?: JSONObject.NULL)
        .put("bytes", bytes ?: JSONObject.NULL)
}
