/*
 * Checks LocalStore's rules directly, with no activity: a saved app state produces weight history,
 * and workouts are validated, clamped, tracked and completed. Every store call runs inside offMain
 * because Room refuses the main thread. The store getter calls LocalStore.get on each use, so
 * after forgetStore it opens a fresh store.
 */
package com.normerex.aicoach.data

import com.normerex.aicoach.forgetStore
import com.normerex.aicoach.offMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val store get() = LocalStore.get(RuntimeEnvironment.getApplication())

    @After fun tearDown() = forgetStore()

    /**
     * The weight is stored as text with a unit, "81.4 kg", and must read back as the number 81.4.
     */
    @Test fun savedAppStateWeightReadsBackFromHistory() {
        val weights = offMain {
            store.saveAppState("""{"day":"2026-12-01","state":{"ob":{"weight":"81.4 kg"}}}""")
            store.history("weights", 10)
        }
        assertEquals(1, weights.length())
        assertEquals(81.4, weights.getJSONObject(0).getDouble("kg"), 0.0)
    }

    @Test fun workoutRulesClampRefuseAndCompleteOnce() = offMain {
        val item = LocalStore.NewItem("Plank", "Plank", sets = 15, reps = "30 s", restSec = 900)
        // An unknown source, a blank title and an empty item list must each throw
        // IllegalArgumentException.
        for (bad in listOf({ store.saveWorkout("T", "robot", null, listOf(item)) }, { store.saveWorkout(" ", "manual", null, listOf(item)) },
                { store.saveWorkout("T", "manual", null, emptyList()) })) {
            try { bad(); fail() } catch (_: IllegalArgumentException) {}
        }
        val id = store.saveWorkout("T", "manual", null, listOf(item, item.copy(exerciseId = "Crunches", sets = 3)))
        val first = store.workout(id)!!.getJSONArray("items").getJSONObject(0)
        // The first item asked for 15 sets and 900 s of rest, and is stored clamped to 10 sets and
        // 600 s.
        assertEquals(10, first.getInt("sets"))
        assertEquals(600, first.getInt("restSec"))
        // Asking for 9 done sets on item 1, which has 3 sets, is accepted but counted as 3; index
        // 5 does not exist and is refused.
        assertTrue(store.setDoneSets(id, 1, 9))
        assertFalse(store.setDoneSets(id, 5, 1))
        assertEquals(3, store.workout(id)!!.getInt("doneSets"))
        // Swapping an item's exercise resets the workout's done sets to 0.
        assertTrue(store.replaceItem(id, 1, "Plank", "Plank"))
        assertEquals(0, store.workout(id)!!.getInt("doneSets"))
        // Completing twice logs one session, a completed workout refuses swaps, an unknown id
        // returns null, and deleting removes the item rows too.
        store.completeWorkout(id)
        store.completeWorkout(id)
        assertEquals(1, store.history("sessions", 10).length())
        assertFalse(store.replaceItem(id, 0, "Crunches", "Crunches"))
        assertNull(store.completeWorkout(id + 1))
        assertTrue(store.deleteWorkout(id))
        assertTrue(store.db().exercises().items(id).isEmpty())
    }
}
