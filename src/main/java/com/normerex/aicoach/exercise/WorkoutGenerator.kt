/*
 * Turns a chat message or a structured form into a workout Intent, then turns an Intent plus a
 * list of Exercise records into a Plan with sets, reps and rest for each pick. parseIntent scans a
 * lowercased, space-padded copy of the text against ordered regex tables for targets, equipment,
 * goal, level and duration, and falls back to profile fields where the text says nothing;
 * intentFromForm checks form values against known keys instead. generate filters the exercises
 * with pool, makes one bucket per muscle from targetMuscles, sorts each bucket by the rank lists
 * and RANK, then picks round-robin while skipping repeated movements. candidates and alternatives
 * reuse the same filtering and ordering to offer swaps, and the seed string feeds a hash tiebreak
 * so a given seed always yields the same order.
 */
package com.normerex.aicoach.exercise

import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Structured, on-device workout intent parsing + plan generation.
 *
 * Matching runs against the structured exercise dataset. Requests fan out across
 * target muscle groups, and within a group exercises are ranked by image
 * availability / equipment / goal fit / level.
 */
object WorkoutGenerator {

    /**
     * key is what toJson writes and what intentFromForm matches against; label appears in
     * goalLabel and, lowercased, in plan titles.
     */
    enum class Goal(val key: String, val label: String) {
        STRENGTH("strength", "Strength"),
        MUSCLE("muscle", "Muscle building"),
        FAT_LOSS("fat_loss", "Fat loss"),
        ENDURANCE("endurance", "Stamina"),
        MOBILITY("mobility", "Mobility & stretching"),
        GENERAL("general", "General fitness")
    }

    /**
     * exerciseCount is how many items generate tries to pick, and it is also the size below which
     * pool drops its level filter. An empty equipment set means no equipment filter at all.
     */
    data class Intent(
        val isWorkoutRequest: Boolean,
        /** Fanout is driven by THESE; "full" expands at generation time. */
        val targets: List<String>,
        val equipment: Set<String>,
        val goal: Goal,
        val level: String,
        val exerciseCount: Int,
        val minutes: Int?,
        /** Injuries present -> leave out jumps and Olympic / strongman lifts. */
        val cautious: Boolean
    ) {
        /**
         * Equipment is sorted so the JSON order does not depend on set order, and a missing
         * duration is written as JSONObject.NULL so the key is still present.
         */
        fun toJson(): JSONObject =
            JSONObject()
                .put("isWorkoutRequest", isWorkoutRequest)
                .put("targets", JSONArray(targets))
                .put("equipment", JSONArray(equipment.sorted()))
                .put("goal", goal.key)
                .put("goalLabel", goal.label)
                .put("level", level)
                .put("exerciseCount", exerciseCount)
                .put("minutes", minutes ?: JSONObject.NULL)
                .put("cautious", cautious)
    }

    /**
     * reps is text because prescriptions give ranges or holds such as "8–12" or "20–30 s hold"
     * rather than a single number.
     */
    data class Item(val exercise: Exercise, val sets: Int, val reps: String, val restSec: Int) {
        fun toJson(): JSONObject =
            JSONObject()
                .put("exercise", exercise.summaryJson())
                .put("sets", sets)
                .put("reps", reps)
                .put("restSec", restSec)
    }

    /**
     * Items are serialized in the order generate chose them, which is the round-robin order across
     * target muscles.
     */
    data class Plan(val intent: Intent, val title: String, val items: List<Item>, val notes: List<String>) {
        fun toJson(): JSONObject =
            JSONObject()
                .put("source", "rule")
                .put("title", title)
                .put("intent", intent.toJson())
                .put("items", JSONArray().apply { items.forEach { put(it.toJson()) } })
                .put("notes", JSONArray(notes))
    }

    // ---- intent parsing --------------------------------------------------------

    private val TARGET_WORDS: List<Pair<Regex, List<String>>> = listOf(
        Regex("\\b(full[ -]?body|whole[ -]?body|total[ -]?body)\\b") to listOf("full"),
        Regex("\\bupper[ -]?body\\b") to listOf("chest", "back", "shoulders", "arms"),
        Regex("\\b(lower[ -]?body|legs?|leg day)\\b") to listOf("legs"),
        Regex("\\bpush\\b") to listOf("chest", "shoulders", "triceps"),
        Regex("\\bpull\\b") to listOf("back", "biceps"),
        Regex("\\b(chest|pecs?|pectorals?)\\b") to listOf("chest"),
        Regex("\\blower back\\b") to listOf("lower back"),
        Regex("\\b(back|lats?)\\b") to listOf("back"),
        Regex("\\b(shoulders?|delts?|deltoids?)\\b") to listOf("shoulders"),
        Regex("\\b(biceps?|bicep curls?)\\b") to listOf("biceps"),
        Regex("\\b(triceps?)\\b") to listOf("triceps"),
        Regex("\\b(forearms?|grip)\\b") to listOf("forearms"),
        Regex("\\barms?\\b") to listOf("arms"),
        Regex("\\b(quads?|quadriceps|thighs?)\\b") to listOf("quadriceps"),
        Regex("\\b(hamstrings?|hammies)\\b") to listOf("hamstrings"),
        Regex("\\b(glutes?|butt|hips?)\\b") to listOf("glutes"),
        Regex("\\b(calf|calves)\\b") to listOf("calves"),
        Regex("\\b(core|abs|abdominals?|six[ -]?pack|stomach|belly)\\b") to listOf("core"),
        Regex("\\b(traps?|trapezius)\\b") to listOf("traps"),
        Regex("\\bneck\\b") to listOf("neck")
    )

    /**
     * Unlike the target table, every equipment pattern is tested against the whole text and all
     * matches add up, so "dumbbells and bands" gives both; a bare gym mention expands to every
     * dataset equipment type.
     */
    private val EQUIPMENT_WORDS: List<Pair<Regex, List<String>>> = listOf(
        // The lookbehind keeps "home gym", and the lookahead "gym ball", from matching the bare "gym" pattern.
        Regex("\\b(full gym|at the gym|in the gym)\\b|(?<!home )\\bgym\\b(?! ball)") to ExerciseDataset.EQUIPMENT.toList(),
        Regex("\\bhome gym\\b") to listOf("dumbbell", "barbell", "machine", "bands", "body only", "exercise ball", "kettlebells"),
        Regex("\\b(dumb ?bells?|db)\\b") to listOf("dumbbell"),
        Regex("\\b(barbells?|bar ?bell)\\b") to listOf("barbell"),
        Regex("\\b(kettle ?bells?|kb)\\b") to listOf("kettlebells"),
        Regex("\\bcables?\\b") to listOf("cable"),
        Regex("\\bmachines?\\b") to listOf("machine"),
        Regex("\\b((resistance )?bands?|tubes?)\\b") to listOf("bands"),
        Regex("\\bmedicine ball\\b") to listOf("medicine ball"),
        Regex("\\b(exercise|swiss|stability|gym) ball\\b") to listOf("exercise ball"),
        Regex("\\bfoam roll(er)?\\b") to listOf("foam roll"),
        Regex("\\b(e-?z|curl) bar\\b") to listOf("e-z curl bar"),
        Regex("\\b(body ?weight|no equipment|without equipment|no weights|at home|home workout|hotel|calisthenics)\\b") to listOf("body only")
    )

    /**
     * Keys are compared with lowercased profile entries, so a profile value must equal one of
     * these phrases apart from case. This map is used only when the text itself names no
     * equipment.
     */
    private val PROFILE_EQUIPMENT: Map<String, List<String>> = mapOf(
        "full gym" to ExerciseDataset.EQUIPMENT.toList(),
        "home gym" to listOf("dumbbell", "barbell", "machine", "bands", "body only", "exercise ball", "kettlebells"),
        "just dumbbells" to listOf("dumbbell", "body only"),
        "resistance bands" to listOf("bands", "body only"),
        "bodyweight only" to listOf("body only"),
        "nothing yet" to listOf("body only")
    )

    /**
     * Order matters because parseIntent takes the first goal whose pattern matches: "stretch to
     * build muscle" gives MOBILITY, and "lean muscle" gives FAT_LOSS because the fat-loss row is
     * checked before the muscle row.
     */
    private val GOAL_WORDS: List<Pair<Regex, Goal>> = listOf(
        Regex("\\b(stretch\\w*|mobility|flexib\\w*|yoga|cool ?down|warm ?up|limber)\\b") to Goal.MOBILITY,
        Regex("\\b(strength|stronger|strong|powerlift\\w*|heavy|1rm|max)\\b") to Goal.STRENGTH,
        Regex("\\b(fat|lose weight|weight loss|lean|cut(ting)?|shred\\w*|burn)\\b") to Goal.FAT_LOSS,
        Regex("\\b(stamina|endurance|conditioning|cardio|hiit|circuit)\\b") to Goal.ENDURANCE,
        Regex("\\b(muscle|hypertrophy|mass|bulk\\w*|size|bigger|tone|toning)\\b") to Goal.MUSCLE
    )

    /**
     * Consulted only when no goal word appears in the text; an unknown or missing profile goal
     * ends in GENERAL.
     */
    private val PROFILE_GOAL: Map<String, Goal> = mapOf(
        "build muscle" to Goal.MUSCLE,
        "lose fat" to Goal.FAT_LOSS,
        "get stronger" to Goal.STRENGTH,
        "stay fit & healthy" to Goal.GENERAL,
        "build stamina" to Goal.ENDURANCE
    )

    // Request vs. coaching discussion. A workout word counts as a request unless
    // diet/nutrition words appear too, but explicit build-me phrasing wins even
    // next to those ("give me a workout after my meal plan").
    private val ASKS_FOR_WORKOUT = Regex(
        "\\b(work ?outs?|routines?|sessions?|exercises?|programs?|programmes?|" +
            "circuits?|splits?|training|train|leg day|arm day|chest day|back day|" +
            "push day|pull day|moves|stretch\\w*|mobility)\\b"
    )
    /**
     * Any of these words blocks the request flag unless EXPLICIT_WORKOUT also matches.
     */
    private val NOT_A_WORKOUT = Regex(
        "\\b(diet|meal|food|eat|eating|calorie|kcal|protein|recipe|supplement|sleep|water)\\b"
    )
    /**
     * A build-style verb followed within 40 characters by a plan noun: "can you make me a quick
     * routine" matches, while "my workout diet" does not.
     */
    private val EXPLICIT_WORKOUT = Regex(
        "\\b(give|build|make|create|plan|suggest|design|need|want|show|recommend|generate|send)\\b" +
            ".{0,40}\\b(work ?outs?|routines?|exercises?|circuits?|programs?|programmes?)\\b"
    )

    /**
     * profile may be null; every field that can come from it then uses its built-in default.
     */
    fun parseIntent(text: String, profile: JSONObject? = null): Intent {
        // Curly apostrophes are turned into straight ones so the patterns only ever see one form.
        val lower = text.lowercase()
            .replace('\u2019', '\'')

        // All matching runs on a space-padded copy of the lowercased text.
        val spaced = " $lower "

        // Targets are added in table order, not in the order they were mentioned, so "back and
        // chest" gives [chest, back]; the set collapses duplicates from overlapping phrases.
        val targets = LinkedHashSet<String>()
        // working loses each matched phrase so later, broader patterns cannot fire on the same
        // words: in "lower back stretch" the lower-back row blanks the phrase, so the plain back
        // row never adds "back".
        var working = spaced
        for ((re, groups) in TARGET_WORDS) {
            if (re.containsMatchIn(working)) {
                targets.addAll(groups)
                working = re.replace(working, " ")
            }
        }
        // "Full body" phrasing overrides any named body parts.
        if (targets.contains("full")) {
            targets.clear()
            targets.add("full")
        }

        val equipment = LinkedHashSet<String>()
        // Equipment matching uses spaced, not working, so target words removed above do not affect
        // it.
        for ((re, items) in EQUIPMENT_WORDS) {
            if (re.containsMatchIn(spaced)) equipment.addAll(items)
        }
        // The profile is read only when the text named nothing; if it is still empty afterwards,
        // pool applies no equipment filter.
        if (equipment.isEmpty()) {
            for (item in profileStrings(profile, "equipment")) {
                PROFILE_EQUIPMENT[item.lowercase()]?.let { equipment.addAll(it) }
            }
        }

        // Text goal first, then profile goal, then GENERAL.
        val goal = GOAL_WORDS.firstOrNull { (re, _) -> re.containsMatchIn(spaced) }?.second
            ?: PROFILE_GOAL[profile?.optString("goal").orEmpty().lowercase()]
            ?: Goal.GENERAL

        // The beginner check runs first, so "easy but intense" gives beginner. The trainNow
        // strings are compared exactly, en dash included, and any other or missing value gives
        // beginner.
        val level = when {
            Regex("\\b(beginner|new to|first time|never (trained|lifted)|easy|gentle)\\b").containsMatchIn(spaced) -> "beginner"
            Regex("\\b(advanced|expert|hard|intense)\\b").containsMatchIn(spaced) -> "expert"
            Regex("\\bintermediate\\b").containsMatchIn(spaced) -> "intermediate"
            else -> when (profile?.optString("trainNow")) {
                "3–4 days a week" -> "intermediate"
                "5 or more days" -> "expert"
                else -> "beginner"
            }
        }

        // An explicit duration (5–180 min) sets the count at roughly 8 min per exercise.
        val minutes = Regex("(\\d{1,3})\\s*-?\\s*(min|mins|minute|minutes)\\b")
            .find(spaced)?.groupValues?.get(1)?.toIntOrNull()
            ?.takeIf { it in 5..180 }
        val count = when {
            // Only the first number-plus-minutes match is read. Examples: 30 min gives 3.75, which
            // rounds to 4; 60 min gives 7.5, which rounds to 8; 10 min gives 1.25, which rounds to
            // 1 and is raised to 3. A duration outside 5..180 became null above, so the count
            // falls through to the rules below.
            minutes != null -> (minutes / 8.0).roundToInt().coerceIn(3, 8)
            // "upper body" alone expands to four targets, so it gets 6 exercises as well.
            goal == Goal.MOBILITY || targets.contains("full") || targets.size >= 3 -> 6
            else -> 5
        }

        // Any injury entry other than "Nothing" or "None" (case-insensitive) sets cautious; a
        // missing key or an empty list leaves it false.
        val cautious = profileStrings(profile, "injuries")
            .any { !it.equals("Nothing", true) && !it.equals("None", true) }

        // A workout word is required; the diet block is overridden by explicit phrasing, e.g.
        // "give me a workout after my meal plan" is still a request.
        val isRequest = ASKS_FOR_WORKOUT.containsMatchIn(spaced) &&
            (!NOT_A_WORKOUT.containsMatchIn(spaced) || EXPLICIT_WORKOUT.containsMatchIn(spaced))

        return Intent(
            isWorkoutRequest = isRequest,
            targets = targets.toList(),
            equipment = equipment,
            goal = goal,
            level = level,
            exerciseCount = count,
            minutes = minutes,
            cautious = cautious
        )
    }

    /**
     * Builds an [Intent] directly from the structured workout form, so a form
     * submission plans with exactly the choices shown (no NLP guesswork).
     */
    fun intentFromForm(o: JSONObject): Intent {
        // A missing array gives an empty list; elements are read with optString, so the
        // keep-filters below decide what survives.
        fun list(key: String): List<String> {
            val a = o.optJSONArray(key) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }
        // Unknown target names are dropped silently, and repeats are removed while first-seen
        // order is kept.
        val targets = list("targets")
            .filter { it == "full" || MuscleGroups.expand(it).isNotEmpty() }
            .distinct()
        // An unknown or missing goal key falls back to GENERAL.
        val goal = Goal.values().firstOrNull { it.key == o.optString("goal") } ?: Goal.GENERAL
        // A missing minutes value reads as 0 and becomes null, the same as any value outside
        // 5..180.
        val minutes = o.optInt("minutes", 0).takeIf { it in 5..180 }
        val count = when {
            minutes != null -> (minutes / 8.0).roundToInt().coerceIn(3, 8)
            goal == Goal.MOBILITY || targets.contains("full") || targets.size >= 3 -> 6
            else -> 5
        }
        // Only dataset equipment names survive; an empty result means pool applies no equipment
        // filter.
        val equipment = list("equipment")
            .filter { it in ExerciseDataset.EQUIPMENT }
            .toSet()
        val level = o.optString("level").takeIf { it in ExerciseDataset.LEVELS } ?: "beginner"
        return Intent(
            isWorkoutRequest = true,
            targets = targets,
            equipment = equipment,
            goal = goal,
            level = level,
            exerciseCount = count,
            minutes = minutes,
            cautious = o.optBoolean("cautious", false)
        )
    }

    /**
     * Accepts either a JSON array or a single string; non-string array entries are skipped, and a
     * blank string counts as no entries.
     */
    private fun profileStrings(profile: JSONObject?, key: String): List<String> {
        val raw = profile?.opt(key) ?: return emptyList()
        return when (raw) {
            is JSONArray -> (0 until raw.length()).mapNotNull { raw.opt(it) as? String }
            is String -> if (raw.isBlank()) emptyList() else listOf(raw)
            else -> emptyList()
        }
    }

    // ---- plan generation -------------------------------------------------------

    private val FULL_BODY = listOf("quadriceps", "chest", "lats", "shoulders", "hamstrings", "abdominals", "middle back", "glutes")

    /** Lexicographic comparison of rank lists. */
    private val RANK = Comparator<List<Int>> { a, b ->
        for (i in a.indices) {
            // Both lists come from rank(), which always returns five entries, so indexing b with
            // a's indices stays in range.
            val c = a[i].compareTo(b[i])
            if (c != 0) return@Comparator c
        }
        0
    }

    /**
     * An empty target list or "full" returns goalFallback unchanged, with no interleaving.
     */
    fun targetMuscles(intent: Intent, goalFallback: List<String> = FULL_BODY): List<String> {
        if (intent.targets.isEmpty() || intent.targets.contains("full")) return goalFallback
        // Round-robin the expanded groups so multi-part requests interleave
        // ("chest, back" -> pec, lat, pec, lat, ...).
        val groups = intent.targets.map { MuscleGroups.expand(it) }
        // One round per position of the longest expanded group; shorter groups simply stop
        // contributing once they run out.
        val rounds = groups.maxOfOrNull { it.size } ?: 0
        val ordered = LinkedHashSet<String>()
        // The LinkedHashSet keeps a muscle shared by two groups only at its first position.
        for (i in 0 until rounds) groups.forEach { ordered.addAll(listOfNotNull(it.getOrNull(i))) }
        return ordered.toList()
    }

    /**
     * Examples: expert STRENGTH gives strength, powerlifting, olympic weightlifting and strongman;
     * with cautious set this is cut back to strength and powerlifting. Cautious ENDURANCE keeps
     * only strength and cardio.
     */
    private fun categoriesFor(intent: Intent): Set<String> {
        val c = when (intent.goal) {
            Goal.MOBILITY -> setOf("stretching")
            Goal.ENDURANCE -> setOf("strength", "plyometrics", "cardio")
            Goal.FAT_LOSS -> setOf("strength", "plyometrics")
            Goal.STRENGTH -> setOf("strength", "powerlifting")
            else -> setOf("strength")
        }.toMutableSet()
        // Olympic/strongman are only ever *added* for expert strength
        // requests; they never replace the core categories.
        if (intent.level == "expert" && intent.goal == Goal.STRENGTH) {
            c.addAll(setOf("olympic weightlifting", "strongman"))
        }
        if (intent.cautious) c.removeAll(setOf("plyometrics", "olympic weightlifting", "strongman"))
        return c
    }

    /**
     * Each level allows itself and everything easier; an unrecognised level allows all three.
     */
    private fun levelsFor(level: String): Set<String> = when (level) {
        "beginner" -> setOf("beginner")
        "intermediate" -> setOf("beginner", "intermediate")
        else -> setOf("beginner", "intermediate", "expert")
    }

    /** Strict filter (category + equipment + level), dropping the level filter if too sparse. */
    fun pool(all: List<Exercise>, intent: Intent): List<Exercise> {
        val categories = categoriesFor(intent)
        val levels = levelsFor(intent.level)
        // When equipment is given, "body only" is always added to it. An empty set becomes null,
        // which admits any equipment, including exercises with none recorded.
        val equipment = intent.equipment.takeIf { it.isNotEmpty() }?.plus("body only")
        fun ok(e: Exercise, levelFilter: Boolean) =
            e.category in categories &&
                (equipment == null || (e.equipment != null && e.equipment in equipment)) &&
                (!levelFilter || e.level == null || e.level in levels) &&
                e.instructions.isNotEmpty()
        val strict = all.filter { ok(it, true) }
        // If the strict list has fewer than exerciseCount entries, the level filter is dropped;
        // the relaxed list can still be short, and generate then reports the shortfall.
        return if (strict.size >= intent.exerciseCount) strict else all.filter { ok(it, false) }
    }

    /**
     * A deterministic tiebreak: the same id and seed always hash the same, so a given seed repeats
     * the same order while a different seed reshuffles ties.
     */
    private fun jitter(id: String, seed: String): Int = (id + "|" + seed).hashCode()

    /**
     * Lower sorts first, and earlier entries dominate: an isolation move that has images beats a
     * compound move without them, because image presence is compared before mechanic.
     */
    private fun rank(e: Exercise, intent: Intent, seed: String): List<Int> = listOf(
        if (e.images.isEmpty()) 1 else 0,
        if (intent.equipment.isNotEmpty() && e.equipment !in intent.equipment) 1 else 0,
        if (intent.goal != Goal.MOBILITY && e.mechanic != "compound") 1 else 0,
        if (e.level != intent.level) 1 else 0,
        jitter(e.id, seed)
    )

    /**
     * Category wins over goal, so a stretch inside a muscle plan still gets a hold. For beginners,
     * sets above 2 drop by one: strength 4→3 and muscle 3→2, while stretches (2) and cardio (1)
     * are unchanged.
     */
    private fun prescription(e: Exercise, intent: Intent): Triple<Int, String, Int> =
        when {
            e.category == "stretching" -> Triple(2, "20–30 s hold", 15)
            e.category == "cardio" -> Triple(1, "8–10 min", 60)
            e.category == "plyometrics" -> Triple(3, "6–8", 75)
            intent.goal == Goal.STRENGTH -> Triple(4, "4–6", 150)
            intent.goal == Goal.MUSCLE -> Triple(3, "8–12", 90)
            intent.goal == Goal.FAT_LOSS -> Triple(3, "12–15", 45)
            intent.goal == Goal.ENDURANCE -> Triple(3, "15–20", 45)
            else -> Triple(3, "10–12", 75)
        }.let { (sets, reps, rest) ->
            val trimmed = if (intent.level == "beginner" && sets > 2) sets - 1 else sets
            Triple(trimmed, reps, rest)
        }

    /**
     * Each call rebuilds the pool and all the sorted buckets; nothing is cached between calls.
     */
    fun generate(all: List<Exercise>, intent: Intent, seed: String = ""): Plan {
        val pool = pool(all, intent)
        val targets = targetMuscles(intent)

        // Spread the count across the requested body parts instead of spending
        // the whole session on the first group.
        val buckets = LinkedHashMap<String, List<Exercise>>()
        for (m in targets) {
            // An exercise that lists several primary muscles sits in several buckets; the id check
            // below keeps it from being picked twice.
            buckets[m] = pool.filter { m in it.primaryMuscles }
                .sortedWith(Comparator { a, b -> RANK.compare(rank(a, intent, seed), rank(b, intent, seed)) })
        }
        val chosen = LinkedHashMap<String, Exercise>()
        // Round-robin so every requested group gets represented first; stop after
        // six rounds or as soon as a round adds nothing.
        var round = 0
        // The six-round cap means that with few target muscles the plan can stop short of
        // exerciseCount even when the buckets hold more.
        while (chosen.size < intent.exerciseCount && round < 6) {
            var progressed = false
            for (m in targets) {
                if (chosen.size >= intent.exerciseCount) break
                // Takes the best-ranked exercise in this muscle that is neither already chosen nor
                // a variant of a chosen movement.
                val next = buckets[m].orEmpty().firstOrNull { !chosen.containsKey(it.id) && !sameMovement(it, chosen.values) }
                if (next != null) {
                    chosen[next.id] = next
                    progressed = true
                }
            }
            // A round with no new pick means every bucket is exhausted, so further rounds would
            // also add nothing.
            if (!progressed) break
            round++
        }

        val notes = mutableListOf<String>()
        // Shortfall example: with exerciseCount 6 and only 4 picks, the note reports 4.
        if (chosen.size < intent.exerciseCount) {
            notes += "Only ${chosen.size} matching exercises were found for that equipment and level."
        }
        if (intent.cautious) {
            notes += "You listed an injury, so jumping and Olympic lifts were left out. If anything hurts, stop and check with a doctor or physio."
        }
        notes += "General guidance from Corevale's offline exercise library, not medical advice. Warm up first and pick weights you can control."

        val items = chosen.values.map { e ->
            val (sets, reps, rest) = prescription(e, intent)
            Item(e, sets, reps, rest)
        }
        return Plan(intent, title(intent), items, notes)
    }

    /**
     * Variants are compared by movementKey, so different names for the same lift count as one
     * movement.
     */
    private fun sameMovement(e: Exercise, chosen: Collection<Exercise>): Boolean {
        val key = movementKey(e.name)
        return chosen.any { movementKey(it.name) == key }
    }

    private fun movementKey(name: String): String {
        // After normalizing, equipment, grip and stance words are removed and the first two
        // remaining words form the key: "dumbbell bench press" and "barbell bench press" both give
        // "bench press".
        return ExerciseSearch.normalize(name)
            .split(' ')
            .filterNot {
                it in setOf(
                    "barbell", "dumbbell", "dumbbells", "cable", "machine", "smith",
                    "kettlebell", "band", "with", "and", "the", "a", "on", "one",
                    "two", "arm", "alternating", "alternate", "single", "medium",
                    "wide", "close", "grip", "seated", "standing"
                )
            }
            .take(2)
            .joinToString(" ")
    }

    private fun title(intent: Intent): String {
        // Example: targets [chest, back] with MUSCLE give "Chest & Back · muscle building"; an
        // empty or full target list with MOBILITY gives "Full body mobility".
        val part = if (intent.targets.isEmpty() || intent.targets.contains("full")) {
            "Full body"
        } else {
            intent.targets.joinToString(" & ") { it.replaceFirstChar { c -> c.titlecase(Locale.ROOT) } }
        }
        return if (intent.goal == Goal.MOBILITY) "$part mobility" else "$part · ${intent.goal.label.lowercase()}"
    }

    /** Other exercises that hit the same primary muscle. */
    fun alternatives(all: List<Exercise>, e: Exercise, equipment: Set<String> = emptySet(), limit: Int = 8): List<Exercise> {
        // Only the first listed primary muscle is used to find matches.
        val muscle = e.primaryMuscles.first()
        // Keep the alt in the same *kind* of movement (strength <-> strength,
        // stretch <-> stretch).
        val categories = if (e.category == "stretching") setOf("stretching")
            else setOf("strength", "powerlifting", "plyometrics", "cardio", "olympic weightlifting", "strongman")
        // Results are ordered by same equipment, then same mechanic, then images present, then
        // name; limit is clamped to 1..30. When an equipment set is given, "body only" exercises
        // also pass.
        return all.asSequence()
            .filter {
                it.id != e.id && muscle in it.primaryMuscles && it.category in categories &&
                    it.instructions.isNotEmpty()
            }
            .filter { equipment.isEmpty() || (it.equipment != null && (it.equipment in equipment || it.equipment == "body only")) }
            .sortedWith(
                compareBy<Exercise>(
                    { if (it.equipment == e.equipment) 0 else 1 },
                    { if (it.mechanic == e.mechanic) 0 else 1 },
                    { if (it.images.isEmpty()) 1 else 0 },
                    { it.name }
                )
            )
            .take(limit.coerceIn(1, 30))
            .toList()
    }

    /**
     * A broader suggestion set for quick swaps: the exercises the planner would use
     * for this intent plus the top five picks for each targeted muscle.
     */
    fun candidates(all: List<Exercise>, intent: Intent, seed: String = "", max: Int = 30): List<Exercise> {
        // Plan picks come first, in plan order; the top five per muscle from the same pool and
        // ranking follow, duplicates are skipped by id, and the total is cut to max. Using the
        // same seed as generate keeps the two orders consistent.
        val out = LinkedHashMap<String, Exercise>()
        generate(all, intent, seed).items.forEach { out.putIfAbsent(it.exercise.id, it.exercise) }
        val pool = pool(all, intent)
        for (m in targetMuscles(intent)) {
            pool.filter { m in it.primaryMuscles }
                .sortedWith(Comparator { a, b -> RANK.compare(rank(a, intent, seed), rank(b, intent, seed)) })
                .take(5)
                .forEach { out.putIfAbsent(it.id, it) }
        }
        return out.values.take(max)
    }
}
