package com.normerex.aicoach.exercise

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser + validator for the exercise dataset.
 *
 * Every field beyond id/name/primaryMuscles is optional, and one malformed record must never sink
 * the rest: it is dropped and reported in [Parsed.rejected].
 *
 * Pure `org.json`, no Android types, unit-testable without a device.
 */
object ExerciseDataset {

    /** The `format` marker in the dataset envelope. */
    const val FORMAT = "normerex-exercises"

    // Enum allowlists. A value outside its list is not exposed: the field is read as null.
    val LEVELS = setOf("beginner", "intermediate", "expert")
    val FORCES = setOf("push", "pull", "static")
    val MECHANICS = setOf("compound", "isolation")
    val EQUIPMENT = setOf(
        "body only", "dumbbell", "barbell", "kettlebells",
        "cable", "machine", "bands", "medicine ball",
        "exercise ball", "foam roll", "e-z curl bar", "other",
    )
    val CATEGORIES = setOf(
        "strength", "stretching", "plyometrics", "powerlifting",
        "olympic weightlifting", "strongman", "cardio",
    )
    val MUSCLES = setOf(
        "abdominals", "abductors", "adductors", "biceps", "calves", "chest", "forearms",
        "glutes", "hamstrings", "lats", "lower back", "middle back", "neck", "quadriceps",
        "shoulders", "traps", "triceps",
    )

    /**
     * No dot or slash is allowed, so an id can sit inside an "img/<id>/" path without changing the
     * path's shape.
     */
    private val ID = Regex("^[0-9A-Za-z_-]{1,120}$")
    private val IMAGE = Regex("^img/[0-9A-Za-z_-]{1,120}/[0-9]{1,2}\\.webp$")

    /** Raised for a blob we can't use as a whole (not JSON / wrong format / no version /
     *  no exercise array). */
    class InvalidDatasetException(message: String) : IllegalArgumentException(message)

    data class Parsed(
        /** `datasetVersion` from the envelope. */
        val version: String,
        /** The `source` block, passed straight through (empty when absent). */
        val source: JSONObject,
        /** Validated entries, de-duplicated by id (first wins). */
        val exercises: List<Exercise>,
        /** Ids (or `#index` when there is none) of entries that were dropped: bad ids, duplicates,
         *  unusable records. */
        val rejected: List<String>,
    )

    /** Parse and validate a dataset. Never throws for a bad record: one malformed entry must not
     *  blank the library. Throws [InvalidDatasetException] only when the WHOLE blob is unusable.
     *  Pure: no logging. */
    fun parse(text: String): Parsed {
        val root = try {
            JSONObject(text)
        } catch (_: JSONException) {
            throw InvalidDatasetException("not JSON")
        }
        if (root.optString("format") != FORMAT) throw InvalidDatasetException("not a Normerex exercise file")
        val version = root.optString("datasetVersion").takeIf { it.isNotBlank() }
            ?: throw InvalidDatasetException("no datasetVersion")
        val array = root.optJSONArray("exercises") ?: throw InvalidDatasetException("no exercises")

        val exercises = ArrayList<Exercise>(array.length())
        val rejected = ArrayList<String>()
        val seen = HashSet<String>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i)
            val ex = obj?.let { record(it) }
            // seen.add runs only for a record that validated, so the first valid entry keeps its
            // id and any later valid entry with the same id is rejected as a duplicate.
            if (ex == null || !seen.add(ex.id)) {
                // A non-object element leaves obj null and a missing id reads as "", so both are
                // reported as "#<index>"; an invalid id is reported as written.
                rejected += obj?.optString("id").orEmpty().ifEmpty { "#$i" }
                continue
            }
            exercises += ex
        }
        return Parsed(
            version = version,
            source = root.optJSONObject("source") ?: JSONObject(),
            exercises = exercises,
            rejected = rejected,
        )
    }

    /** One entry, or null when it can't safely be shown (drop it, touch nothing else). */
    fun record(o: JSONObject): Exercise? {
        // Anything odd in the id is dropped, not normalised.
        val id = o.optString("id").takeIf { it.matches(ID) } ?: return null
        // The 200-character limit is checked after trimming, so surrounding whitespace doesn't
        // count against it.
        val name = o.optString("name").trim().takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
        // primaryMuscles is required: at least one known muscle.
        val primary = strings(o.optJSONArray("primaryMuscles")).filter { it in MUSCLES }.distinct()
        if (primary.isEmpty()) return null

        val instructions = strings(o.optJSONArray("instructions"))
            .map { it.trim() }.filter { it.isNotEmpty() }
            // Each step is capped at 2000 characters.
            .map { it.take(2000) }

        // Only image paths scoped to THIS id.
        val images = strings(o.optJSONArray("images"))
            .filter { it.matches(IMAGE) && it.startsWith("img/$id/") }

        return Exercise(
            id = id,
            name = name,
            force = enumOrNull(o, "force", FORCES),
            level = enumOrNull(o, "level", LEVELS),
            mechanic = enumOrNull(o, "mechanic", MECHANICS),
            equipment = enumOrNull(o, "equipment", EQUIPMENT),
            category = enumOrNull(o, "category", CATEGORIES),
            primaryMuscles = primary,
            secondaryMuscles = strings(o.optJSONArray("secondaryMuscles"))
                .filter { it in MUSCLES && it !in primary }.distinct(),
            instructions = instructions,
            images = images,
        )
    }

    /** Null for an absent or null field, and null for a value outside [allowed]. */
    private fun enumOrNull(o: JSONObject, key: String, allowed: Set<String>): String? {
        // isNull is true both for a missing key and for an explicit JSON null.
        if (o.isNull(key)) return null
        val v = o.optString(key)
        return if (v in allowed) v else null
    }

    /** String elements of an array; anything that isn't a string is skipped, not coerced. */
    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        // Numbers, nested objects or arrays and JSON null are skipped here rather than turned into
        // text.
        return (0 until a.length()).mapNotNull { a.opt(it) as? String }
    }
}
