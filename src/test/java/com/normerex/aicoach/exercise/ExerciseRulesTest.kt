/*
 * Unit-tests the pure exercise helpers with no Android runtime: dataset parsing, alias lookup,
 * search ranking and paging, intent parsing from free text and profiles, plan generation and
 * alternatives. Each test builds a small exercise list by hand, so every expected order can be
 * traced from the handful of records shown.
 */
package com.normerex.aicoach.exercise

import com.normerex.aicoach.exercise.WorkoutGenerator.Goal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The rules the library jobs rest on: dataset validation, aliases, search, intents, plans and alternatives. */
class ExerciseRulesTest {

    /**
     * Defaults give a beginner, dumbbell, compound strength move with one instruction, so each
     * call names only the fields its test depends on.
     */
    private fun ex(
        id: String, name: String, muscle: String, equipment: String? = "dumbbell", level: String = "beginner",
        category: String = "strength", mechanic: String = "compound",
    ) = Exercise(id, name, null, level, mechanic, equipment, category, listOf(muscle), emptyList(), listOf("Do it."), emptyList())

    @Test fun datasetRefusesAnUnusableBlobAndDropsBadRecords() {
        // Each blob must be refused: it is not JSON, has the wrong format, lacks datasetVersion,
        // or lacks exercises.
        for (bad in listOf("nope", """{"format":"x","datasetVersion":"1","exercises":[]}""",
                """{"format":"normerex-exercises","exercises":[]}""", """{"format":"normerex-exercises","datasetVersion":"1"}""")) {
            try { ExerciseDataset.parse(bad); fail(bad) } catch (_: ExerciseDataset.InvalidDatasetException) {}
        }
        val parsed = ExerciseDataset.parse("""{"format":"normerex-exercises","datasetVersion":"7","exercises":[
            {"id":"a","name":"A","primaryMuscles":["chest","wings"],"level":"godlike","images":["img/a/0.webp","img/b/0.webp"]},
            {"id":"a","name":"Again","primaryMuscles":["chest"]},
            {"id":"b/../c","name":"B","primaryMuscles":["chest"]},
            {"id":"d","name":"D","primaryMuscles":["wings"]}, 5]}""")
        assertEquals("7", parsed.version)
        assertEquals(listOf("a"), parsed.exercises.map { it.id })
        // Rejections are listed by id, or by "#" and the array position when the entry is not an
        // object (the bare 5 sits at index 4). The second "a" is a duplicate id, "b/../c" is a
        // path-like id, and "d" has only an unknown muscle.
        assertEquals(listOf("a", "b/../c", "d", "#4"), parsed.rejected)
        val a = parsed.exercises.single()
        // The kept record loses the unknown muscle "wings", the unknown level becomes null, and
        // the image under another id's folder is dropped.
        assertEquals(listOf("chest"), a.primaryMuscles)
        assertNull(a.level)
        assertEquals(listOf("img/a/0.webp"), a.images)
    }

    @Test fun aliasesPointAtIdsHideNamesAndNeverFallBack() {
        val all = listOf(ex("bp", "Bench Press", "chest"), ex("sq", "Squat", "quadriceps"))
        val byId = all.associateBy { it.id }
        val aliases = ExerciseNames.parseAliases("""{"aliases":{"Flat-Bench":"bp","Squat":null,"Gone":"zz"}}""")
        // Alias keys are normalised, so "flat bench" finds the "Flat-Bench" alias.
        assertEquals("bp", ExerciseNames.find(all, byId, aliases, "flat bench")?.id)
        // A null alias hides the name "Squat" even though an exercise has that exact name, and an
        // alias pointing at a missing id finds nothing instead of falling back to a name search.
        assertNull(ExerciseNames.find(all, byId, aliases, "SQUAT"))
        assertNull(ExerciseNames.find(all, byId, aliases, "gone"))
        assertEquals("bp", ExerciseNames.find(all, byId, aliases, "bench-press!")?.id)
        assertNull(ExerciseNames.find(all, byId, aliases, "bench"))
        // Alias JSON that is not an object gives an empty map.
        assertTrue(ExerciseNames.parseAliases("[1]").isEmpty())
    }

    @Test fun searchRanksFiltersAndPages() {
        val all = listOf(
            ex("1", "Incline Press", "chest"), ex("2", "Press", "chest"), ex("3", "Press Sit-Up", "abdominals"),
            ex("4", "Compressed Row", "lats", equipment = null), ex("5", "Squat", "quadriceps", level = "expert"),
        )
        // normalize lowercases, trims and turns punctuation into spaces.
        assertEquals("bench press", ExerciseSearch.normalize("  Bench-Press! "))
        val ranked = ExerciseSearch.run(all, ExerciseSearch.Query(text = "press"))
        // Ranking: the exact name "Press", then "Press Sit-Up", which starts with the phrase, then
        // "Incline Press" with the whole word later, then "Compressed Row", which only contains
        // it; "Squat" has no match.
        assertEquals(listOf("2", "3", "1", "4"), ranked.items.map { it.id })
        val q = ExerciseSearch.Query.fromJson(JSONObject("""{"text":"press","muscles":["Back"],"equipment":["none"],"limit":0}"""))
        // "Back" must match the lats exercise and "none" the one with null equipment; a limit of 0
        // still returns the match.
        assertEquals(listOf("4"), ExerciseSearch.run(all, q).items.map { it.id })
        val page = ExerciseSearch.run(all, ExerciseSearch.Query(levels = listOf("beginner"), offset = 1, limit = 2))
        // total counts all four beginner matches, while the page holds only the two after offset
        // 1.
        assertEquals(4, page.total)
        assertEquals(2, page.items.size)
        // An id filter is applied together with the text, so id 5, which has no "press", gives 0.
        assertEquals(0, ExerciseSearch.run(all, ExerciseSearch.Query(text = "press", ids = setOf("5"))).total)
    }

    @Test fun intentReadsTargetsEquipmentGoalLevelMinutesAndCaution() {
        val i = WorkoutGenerator.parseIntent("Hard lower back and chest session at the home gym, 20 min, fat burn")
        // Targets come out in a fixed order, chest before lower back, not in the order they were
        // written.
        assertEquals(listOf("chest", "lower back"), i.targets)
        assertFalse("cable" in i.equipment)
        // "home gym" adds kettlebells but not cable, and "gym ball" maps only to exercise ball.
        assertTrue("kettlebells" in i.equipment)
        assertEquals(setOf("exercise ball"), WorkoutGenerator.parseIntent("core workout with my gym ball").equipment)
        assertEquals(Goal.FAT_LOSS, i.goal)
        assertEquals("expert", i.level)
        assertEquals(20, i.minutes)
        // A 20-minute request gives 3 exercises.
        assertEquals(3, i.exerciseCount)
        // The profile makes the plan cautious through the knee injury, and the stretch routine
        // becomes the full target with the MOBILITY goal and 6 exercises.
        val full = WorkoutGenerator.parseIntent("full body stretch routine", JSONObject("""{"injuries":["Knee"],"trainNow":"5 or more days"}"""))
        assertEquals(listOf("full"), full.targets)
        assertEquals(Goal.MOBILITY, full.goal)
        assertEquals("expert", full.level)
        assertEquals(6, full.exerciseCount)
        assertTrue(full.cautious)
        val profile = JSONObject("""{"equipment":["Just dumbbells"],"goal":"Build muscle","injuries":["None"]}""")
        val fromProfile = WorkoutGenerator.parseIntent("arm workout", profile)
        // "Just dumbbells" gives dumbbell plus body only, and an injury list of "None" does not
        // make the plan cautious.
        assertEquals(setOf("dumbbell", "body only"), fromProfile.equipment)
        assertEquals(Goal.MUSCLE, fromProfile.goal)
        assertFalse(fromProfile.cautious)
    }

    @Test fun requestsAreToldApartFromDietTalk() {
        assertTrue(WorkoutGenerator.parseIntent("leg day today?").isWorkoutRequest)
        // Diet words with "training" are not a request, but "give me a workout" counts even after
        // "meal plan"; small talk is never a request.
        assertFalse(WorkoutGenerator.parseIntent("is my protein enough after training").isWorkoutRequest)
        assertTrue(WorkoutGenerator.parseIntent("after my meal plan, give me a workout").isWorkoutRequest)
        assertFalse(WorkoutGenerator.parseIntent("how are you").isWorkoutRequest)
    }

    @Test fun planRoundRobinsTargetsPicksOneOfEachMovementAndNotesAShortfall() {
        val all = listOf(
            ex("bb", "Barbell Bench Press", "chest", equipment = "barbell"), ex("db", "Dumbbell Bench Press", "chest"),
            ex("fly", "Dumbbell Fly", "chest", mechanic = "isolation"), ex("row", "Dumbbell Row", "lats"),
            ex("pull", "Pullover", "lats", level = "expert"),
        )
        // No level is given in the form, and the expected ids show that the expert Pullover is
        // left out until the pool runs short.
        val intent = WorkoutGenerator.intentFromForm(JSONObject("""{"targets":["chest","back"],"minutes":40}"""))
        val plan = WorkoutGenerator.generate(all, intent)
        val ids = plan.items.map { it.exercise.id }
        assertEquals(4, ids.size)
        // Both bench presses are the same movement, so only one is picked.
        assertEquals("one bench press, not both", 1, ids.count { it == "bb" || it == "db" })
        // Item 1 is a lats move, so the targets alternate chest, back, and so on.
        assertEquals("lats", plan.items[1].exercise.primaryMuscles[0])
        assertTrue("expert exercise joins once the level filter is relaxed", "pull" in ids)
        // The first note reports the shortfall: only four exercises were usable out of five
        // candidates.
        assertTrue(plan.notes[0].startsWith("Only 4 matching exercises"))
        val strict = WorkoutGenerator.pool(all, intent.copy(exerciseCount = 3))
        // For three exercises the strict pool (a bench press, the fly and the row) is enough, so
        // the expert move stays out.
        assertFalse(strict.any { it.id == "pull" })
    }

    @Test fun alternativesKeepTheMuscleKindAndEquipment() {
        val squat = ex("sq", "Squat", "quadriceps", equipment = "barbell")
        val all = listOf(
            squat, ex("lp", "Leg Press", "quadriceps", equipment = "machine"), ex("gs", "Goblet Squat", "quadriceps"),
            ex("bw", "Air Squat", "quadriceps", equipment = "body only"), ex("fs", "Front Squat", "quadriceps", equipment = "barbell"),
            ex("st", "Quad Stretch", "quadriceps", equipment = "body only", category = "stretching"), ex("bp", "Bench", "chest"),
        )
        // Alternatives share the primary muscle and the strength category and leave out the
        // original, the stretch and the chest move; the order is barbell first, then body only,
        // dumbbell and machine.
        assertEquals(listOf("fs", "bw", "gs", "lp"), WorkoutGenerator.alternatives(all, squat).map { it.id })
        // With only dumbbell given, the barbell and machine moves drop out but body only stays.
        assertEquals(listOf("bw", "gs"), WorkoutGenerator.alternatives(all, squat, setOf("dumbbell")).map { it.id })
        // The stretch has no other stretching move on the same muscle, so it gets none.
        assertEquals(emptyList<String>(), WorkoutGenerator.alternatives(all, all[5]).map { it.id })
    }
}
