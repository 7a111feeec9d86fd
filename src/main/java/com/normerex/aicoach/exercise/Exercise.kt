package com.normerex.aicoach.exercise

import org.json.JSONArray
import org.json.JSONObject

/** A single exercise from the catalog. */
data class Exercise(
    val id: String,
    val name: String,
    val force: String?,
    val level: String?,
    val mechanic: String?,
    val equipment: String?,
    val category: String?,
    val primaryMuscles: List<String>,
    val secondaryMuscles: List<String>,
    val instructions: List<String>,
    val images: List<String>
) {
    /** Summary shape (no instructions); `image` is the first image or null. */
    fun summaryJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("level", level ?: JSONObject.NULL)
        .put("equipment", equipment ?: JSONObject.NULL)
        .put("category", category ?: JSONObject.NULL)
        .put("primaryMuscles", JSONArray(primaryMuscles))
        .put("image", images.firstOrNull() ?: JSONObject.NULL)

    /** Detail shape: the summary plus force, mechanic, secondary muscles, instructions and all images. */
    fun detailJson(): JSONObject = summaryJson()
        .put("force", force ?: JSONObject.NULL)
        .put("mechanic", mechanic ?: JSONObject.NULL)
        .put("secondaryMuscles", JSONArray(secondaryMuscles))
        .put("instructions", JSONArray(instructions))
        .put("images", JSONArray(images))

    /** Full shape (everything except the single image). */
    fun toJson(): JSONObject = detailJson().apply { remove("image") }
}
