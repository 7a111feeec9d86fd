package com.normerex.aicoach.exercise

import org.json.JSONException
import org.json.JSONObject

/**
 * Name-based lookup of exercises, with an alias table. Pure Kotlin + `org.json`, no Android types,
 * so it is unit-testable without a device.
 */
object ExerciseNames {

    /** Parse the `aliases` object of an alias file. The keys are normalised HERE, since they are
     *  never guaranteed to be in our normal form and matching on the raw key would silently miss.
     *  The values are NOT touched. Blank, invalid or alias-less input gives an empty map. */
    fun parseAliases(json: String?): Map<String, String?> {
        if (json.isNullOrBlank()) return emptyMap()
        val obj = try {
            JSONObject(json).optJSONObject("aliases")
        } catch (_: JSONException) {
            // Malformed text or a top-level JSON array fails here and yields an empty map.
            null
        } ?: return emptyMap()
        val out = LinkedHashMap<String, String?>()
        for (k in obj.keys().asSequence()) {
            // Two raw keys that normalise to the same form become one entry, and the later value
            // overwrites the earlier one.
            out[ExerciseSearch.normalize(k)] = if (obj.isNull(k)) null else obj.optString(k)
        }
        return out
    }

    /** Resolve a stored/typed name to an exercise, by EXACT normalised name. No fuzzy guess: a miss
     *  returns null, always. Resolution order:
     *   1. an alias entry hides it (null value = no result) or points at an exercise id;
     *   2. otherwise an exact name match wins. */
    fun find(
        all: List<Exercise>,
        byId: Map<String, Exercise>,
        aliases: Map<String, String?>,
        name: String,
    ): Exercise? {
        val key = ExerciseSearch.normalize(name)
        // A name that normalises to empty matches nothing, not even an alias stored under an empty
        // key.
        if (key.isEmpty()) return null
        // containsKey, not a null check: an alias with a null value means "hidden".
        if (aliases.containsKey(key)) {
            val target = aliases[key] ?: return null
            // An alias pointing at an id missing from byId gives null and never falls back to the
            // name match below.
            return byId[target]
        }
        return all.firstOrNull { ExerciseSearch.normalize(it.name) == key }
    }
}
