package com.normerex.aicoach.exercise

import org.json.JSONArray
import org.json.JSONObject

/**
 * Search/browse core over an exercise catalog. It returns exercises only from
 * the supplied catalog, and a user-supplied [Query.text] is only text-matched.
 */
object ExerciseSearch {

    /** Lowercase, replace every pattern match with a space, trim. */
    fun normalize(s: String): String =
        s.lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * @param text free search text; blank = browse.
     * @param muscles muscle names, each expanded through [MuscleGroups.expand].
     * @param equipment equipment values to include ("none" matches a null equipment).
     * @param categories categories to include.
     * @param levels difficulty levels to include.
     * @param ids when non-null, ONLY these ids are candidates.
     */
    data class Query(
        val text: String = "",
        val muscles: List<String> = emptyList(),
        val equipment: List<String> = emptyList(),
        val categories: List<String> = emptyList(),
        val levels: List<String> = emptyList(),
        val ids: Set<String>? = null,
        val offset: Int = 0,
        val limit: Int = 40,
    ) {
        companion object {
            fun fromJson(o: JSONObject): Query {
                // Non-blank strings of the array, or empty when it is missing.
                fun strings(a: JSONArray?): List<String> =
                    a?.let {
                        (0 until it.length()).map { i -> it.optString(i) }.filter { s -> s.isNotBlank() }
                    }.orEmpty()
                return Query(
                    text = o.optString("text").take(100),
                    muscles = strings(o.optJSONArray("muscles")),
                    equipment = strings(o.optJSONArray("equipment")),
                    categories = strings(o.optJSONArray("categories")),
                    levels = strings(o.optJSONArray("levels")),
                    offset = o.optInt("offset", 0).coerceAtLeast(0),
                    limit = o.optInt("limit", 40).coerceIn(1, 200),
                )
            }
        }
    }

    data class Page(val total: Int, val items: List<Exercise>)

    /**
     * Filter → rank → sort → paginate.
     *
     * Ranks (lower = better): 0 exact name, 1 name starts with the phrase,
     * 2 every word starts a name word, 3 every word is a substring of the name.
     * Names missing any word are dropped.
     */
    fun run(all: List<Exercise>, q: Query): Page {
        // Expand each requested muscle, as a set for O(1) lookup.
        val muscleSet = q.muscles.flatMap { MuscleGroups.expand(it) }.toSet()
        val equipSet = q.equipment.map { it.lowercase() }.toSet()
        val catSet = q.categories.toSet()
        val levelSet = q.levels.toSet()
        // Tokenise ONCE: Query.text is take(100)'d in fromJson but a direct caller
        // could pass a long string — never re-normalise per exercise in the hot loop.
        val tokens = normalize(q.text).split(' ').filter { it.isNotEmpty() }
        val tq = tokens.joinToString(" ")

        val ranked = all.asSequence()
            .filter { q.ids == null || it.id in q.ids }
            .filter { muscleSet.isEmpty() || it.primaryMuscles.any { m -> m in muscleSet } }
            .filter { equipSet.isEmpty() || (it.equipment ?: "none") in equipSet }
            .filter { catSet.isEmpty() || it.category in catSet }
            .filter { levelSet.isEmpty() || it.level in levelSet }
            .mapNotNull { e ->
                if (tokens.isEmpty()) return@mapNotNull e to 0
                val nq = normalize(e.name)
                val words = nq.split(' ')
                val rank = when {
                    tokens.any { it !in nq } -> return@mapNotNull null
                    nq == tq -> 0
                    nq.startsWith(tq) -> 1
                    tokens.all { tk -> words.any { w -> w.startsWith(tk) } } -> 2
                    else -> 3
                }
                e to rank
            }
            .sortedWith(compareBy<Pair<Exercise, Int>> { it.second }.thenBy { it.first.name.lowercase() })
            .map { it.first }
            .toList()

        val items = ranked.drop(q.offset).take(q.limit)
        return Page(ranked.size, items)
    }

    /** Sorted `{value:count}` object for the chip counts a facets call needs. */
    private fun facetCount(values: Sequence<String>): JSONObject =
        JSONObject().also { o ->
            values.groupingBy { it }.eachCount().toSortedMap().forEach { (k, v) -> o.put(k, v) }
        }

    /** Facet/count summary of the catalog. */
    fun facets(all: List<Exercise>): JSONObject =
        JSONObject()
            .put("total", all.size)
            .put("groups", JSONObject().also { o ->
                MuscleGroups.GROUPS.forEach { (k, ms) ->
                    o.put(k, all.count { it.primaryMuscles.any { m -> m in ms } })
                }
            })
            .put("muscles", facetCount(all.asSequence().flatMap { it.primaryMuscles.asSequence() }))
            .put("equipment", facetCount(all.asSequence().map { it.equipment ?: "none" }))
            .put("categories", facetCount(all.asSequence().mapNotNull { it.category }))
            .put("levels", facetCount(all.asSequence().mapNotNull { it.level }))
}
