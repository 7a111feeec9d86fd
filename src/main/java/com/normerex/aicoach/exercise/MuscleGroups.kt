package com.normerex.aicoach.exercise

/**
 * Coarse muscle-group → canonical muscle targets, so a group resolves to all its member muscles.
 */
object MuscleGroups {

    /** Group name → muscle names (canonical `ExerciseDataset.MUSCLES`, lowercase). */
    val GROUPS: Map<String, List<String>> = linkedMapOf(
        "chest" to listOf("chest"),
        "back" to listOf("lats", "middle back", "lower back", "traps"),
        "shoulders" to listOf("shoulders"),
        "arms" to listOf("biceps", "triceps", "forearms"),
        "legs" to listOf("quadriceps", "hamstrings", "glutes", "calves", "adductors", "abductors"),
        "core" to listOf("abdominals"),
        "neck" to listOf("neck"),
    )

    /**
     * The muscles for a group (key lowercased, trimmed). An unknown key passes through when it is
     * itself a canonical muscle, and otherwise yields an empty list.
     */
    fun expand(key: String): List<String> {
        val k = key.trim().lowercase()
        // Group names are checked before muscles. "chest", "shoulders" and "neck" are both and
        // resolve to themselves either way. For example, " Arms" gives biceps, triceps and
        // forearms.
        if (k in GROUPS) return GROUPS.getValue(k)
        return if (k in ExerciseDataset.MUSCLES) listOf(k) else emptyList()
    }
}
