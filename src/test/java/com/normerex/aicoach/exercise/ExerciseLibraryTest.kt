/*
 * Drives the exercise library and workout calls through the bridge of a launched MainActivity,
 * using the bundled dataset of 96 exercises. Construction starts the activity, then calls
 * exerciseLoad and waits for the resolve of callId 1, so every test sees a ready library. Calls
 * that write favorites, views or workouts run under offMain, and catalogue-only reads are called
 * directly. tearDown closes the shared store between tests.
 */
package com.normerex.aicoach.exercise

import com.normerex.aicoach.Page
import com.normerex.aicoach.forgetStore
import com.normerex.aicoach.offMain
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15-25 of the exercise library and workouts, through MainActivity's bridge and the bundled data. */
@RunWith(RobolectricTestRunner::class)
class ExerciseLibraryTest {
    private val page = Page.start()
    private val bridge = page.bridge

    @After fun tearDown() = forgetStore()

    /** Every test starts with the library loaded, as the page asks for it first. */
    private val status = bridge.exerciseLoad(1).let { page.awaitResolve(1) }

    private fun search(json: String) = JSONObject(offMain { bridge.exerciseSearch(json) })
    /**
     * Returns the ids of a result page in their ranked order.
     */
    private fun ids(page: JSONObject) = page.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    /**
     * 96 is the size of the bundled dataset, and exerciseStatus must agree with the load result
     * after loading.
     */
    @Test fun loadResolvesReadyWithTheCount() {
        assertEquals("ready", status.getString("state"))
        assertEquals(96, status.getInt("count"))
        assertEquals("ready", JSONObject(bridge.exerciseStatus()).getString("state"))
    }

    @Test fun facetsCountEveryGroup() {
        val facets = JSONObject(bridge.exerciseFacets())
        assertEquals(96, facets.getInt("total"))
        val groups = facets.getJSONObject("groups")
        // The group name is the assertion message, so a failure names the group that has fewer
        // than three exercises.
        for (g in MuscleGroups.GROUPS.keys) assertTrue(g, groups.getInt(g) >= 3)
    }

    @Test fun searchRanksNamesStartingWithThePhraseFirstAndMatchesWords() {
        // "Press_Sit_Up" has a name that starts with "press", so it must outrank names where the
        // word comes later.
        assertEquals("Press_Sit_Up", ids(search("""{"text":"press"}""")).first())
        val bench = ids(search("""{"text":"bench press"}"""))
        assertTrue(bench.containsAll(listOf("Dumbbell_Bench_Press", "Barbell_Bench_Press")))
        // Malformed query JSON returns an empty page string rather than throwing.
        assertEquals("""{"total":0,"items":[]}""", offMain { bridge.exerciseSearch("{not json") })
    }

    @Test fun searchScopesFavoritesVideosAndRecent() = offMain {
        bridge.exerciseSetFavorite("Plank", true)
        bridge.exerciseSetFavorite("Leg_Press", true)
        // Plank was favorited first, yet Leg_Press is listed first, so favorites are ordered by
        // the entry and not by when they were marked.
        assertEquals(listOf("Leg_Press", "Plank"), ids(search("""{"scope":"favorites"}""")))
        assertEquals(3, search("""{"scope":"videos"}""").getInt("total"))
        bridge.exerciseViewed("Hammer_Curls")
        // The short sleep keeps the two view times distinct, so recent lists the newest view
        // first.
        Thread.sleep(5)
        bridge.exerciseViewed("Crunches")
        assertEquals(listOf("Crunches", "Hammer_Curls"), ids(search("""{"scope":"recent"}""")))
    }

    @Test fun detailCarriesTheLibraryVideoAndFavoriteFlag() = offMain {
        bridge.exerciseSetFavorite("Dumbbell_Bench_Press", true)
        val detail = JSONObject(bridge.exerciseDetail("Dumbbell_Bench_Press"))
        assertTrue(detail.getBoolean("favorite"))
        assertTrue(detail.getJSONObject("video").getString("url").endsWith("/dumbbell-bench-press.mp4"))
        assertTrue(detail.getJSONArray("instructions").length() > 0)
        // An unknown id returns an empty string, not a JSON error object.
        assertEquals("", bridge.exerciseDetail("No_Such_Exercise"))
    }

    @Test fun findResolvesAliasesAndExactNamesButNotHiddenAliases() {
        // The alias key matches despite the hyphen and capitals; a full name matches regardless of
        // case.
        assertEquals("EZ_Bar_Skullcrusher", bridge.exerciseFind("Skull-Crusher"))
        assertEquals("Hammer_Curls", bridge.exerciseFind("hammer curls"))
        // The expected empty results show that a hidden alias is not resolved and that a partial
        // name such as "hammer" is no match.
        assertEquals("", bridge.exerciseFind("Kipping Pull-Up"))
        assertEquals("", bridge.exerciseFind("hammer"))
    }

    @Test fun favoritesAndViewsTakeOnlyLibraryIdsAndVideosAreCounted() = offMain {
        assertTrue(bridge.exerciseSetFavorite("Plank", true))
        // Ids outside the library are refused for both favorites and views.
        assertFalse(bridge.exerciseSetFavorite("Unknown", true))
        assertFalse(bridge.exerciseViewed("Unknown"))
        assertTrue(bridge.exerciseSetFavorite("Plank", false))
        assertEquals(0, search("""{"scope":"favorites"}""").getInt("total"))
        assertEquals(3, bridge.exerciseVideoCount())
    }

    @Test fun alternativesHitTheSameMuscleWithTheGivenEquipment() {
        val alts = JSONArray(bridge.exerciseAlternatives("Dumbbell_Bench_Press", """["dumbbell"]"""))
        assertTrue(alts.length() > 1)
        for (i in 0 until alts.length()) {
            val a = alts.getJSONObject(i)
            assertTrue(a.getJSONArray("primaryMuscles").toString().contains("chest"))
            // "body only" passes even though only dumbbell was given, so bodyweight moves always
            // count as available.
            assertTrue(a.getString("equipment") in setOf("dumbbell", "body only"))
            assertTrue(a.getString("id") != "Dumbbell_Bench_Press")
        }
    }

    @Test fun suggestPlansAWorkoutRequestAndOnlyParsesDietTalk() {
        val out = JSONObject(bridge.workoutSuggest("""{"text":"give me a 45 min upper body workout with dumbbells"}"""))
        val items = out.getJSONObject("plan").getJSONArray("items")
        // A 45-minute request gives six exercises, all with different names, with at least as many
        // candidates offered for swaps.
        assertEquals(6, items.length())
        val names = (0 until items.length()).map { items.getJSONObject(it).getJSONObject("exercise").getString("name") }
        assertEquals(6, names.toSet().size)
        assertTrue(out.getJSONArray("candidates").length() >= 6)
        val diet = JSONObject(bridge.workoutSuggest("""{"text":"what should I eat for protein"}"""))
        // A diet question returns only its parsed intent, with no plan or candidates.
        assertEquals(listOf("intent"), diet.keys().asSequence().toList())
    }

    @Test fun generateFollowsTheForm() {
        val plan = JSONObject(bridge.workoutGenerate(
            """{"targets":["legs"],"equipment":["barbell"],"goal":"strength","level":"intermediate","minutes":40}""",
        ))
        // The title joins the capitalised target and the goal; the 40-minute strength form gives
        // five items, the first with four sets.
        assertEquals("Legs · strength", plan.getString("title"))
        val items = plan.getJSONArray("items")
        assertEquals(5, items.length())
        assertEquals(4, items.getJSONObject(0).getInt("sets"))
    }

    @Test fun savedWorkoutIsListedTrackedSwappedCompletedAndDeleted() = offMain {
        val id = bridge.workoutSave(
            """{"title":"Push","source":"manual","items":[{"exerciseId":"Pushups","sets":3},{"exerciseId":"Unknown"},{"exerciseId":"Bench_Dips"}]}""",
        )
        assertTrue(id > 0)
        assertEquals(2, JSONObject(bridge.workoutGet(id)).getJSONArray("items").length())
        assertEquals(1, JSONArray(bridge.workoutList(10)).length())
        assertTrue(bridge.workoutSetDone(id, 0, 2))
        assertTrue(bridge.workoutReplace(id, 1, "Triceps_Pushdown"))
        val done = JSONObject(bridge.workoutComplete(id))
        assertFalse(done.isNull("completedAt"))
        assertEquals("Triceps_Pushdown", done.getJSONArray("items").getJSONObject(1).getJSONObject("exercise").getString("id"))
        // A completed saved workout is logged in sessions with source "plan", even though it was
        // saved as "manual".
        assertEquals("plan", JSONArray(bridge.history("sessions", 5)).getJSONObject(0).getString("source"))
        assertTrue(bridge.workoutDelete(id))
        assertEquals("", bridge.workoutGet(id))
    }

    @Test fun resetClearsFavoritesAndPlans() = offMain {
        bridge.exerciseSetFavorite("Plank", true)
        bridge.workoutSave("""{"source":"manual","items":[{"exerciseId":"Plank"}]}""")
        // The reset is checked through the dataSummary counts, which must both drop to zero.
        assertTrue(bridge.exerciseResetData())
        val summary = JSONObject(bridge.dataSummary())
        assertEquals(0, summary.getInt("favoriteExercises"))
        assertEquals(0, summary.getInt("workoutPlans"))
    }
}
