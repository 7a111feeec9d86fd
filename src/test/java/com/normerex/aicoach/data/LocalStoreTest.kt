package com.normerex.aicoach.data

import com.normerex.aicoach.forgetStore
import com.normerex.aicoach.offMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val store get() = LocalStore.get(RuntimeEnvironment.getApplication())

    @After fun tearDown() = forgetStore()

    @Test fun savedAppStateWeightReadsBackFromHistory() {
        val weights = offMain {
            store.saveAppState("""{"day":"2026-12-01","state":{"ob":{"weight":"81.4 kg"}}}""")
            store.history("weights", 10)
        }
        assertEquals(1, weights.length())
        assertEquals(81.4, weights.getJSONObject(0).getDouble("kg"), 0.0)
    }
}
