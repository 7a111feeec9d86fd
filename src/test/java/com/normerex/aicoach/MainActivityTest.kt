/*
 * Robolectric tests that launch MainActivity through Page and drive the bridge it registered. They
 * cover storage, history, settings, export and import through the shadowed document picker,
 * network pushes, video, notifications, links and reminders. Store calls are wrapped in offMain.
 * Answers from the picker and permission flows are read with page.awaitResolve(callId), which
 * waits for the resolve call carrying that id. tearDown forgets the store after each test.
 */
package com.normerex.aicoach

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1-11, 14 and 26-28, each through the bridge that a launched MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own launched page.
     */
    private val page = Page.start()
    private val bridge = page.bridge
    private val app = RuntimeEnvironment.getApplication()

    @After fun tearDown() = forgetStore()

    /**
     * A snapshot the bridge accepts: weight 81.4 under ob, 1.5 water and a logged workout, which
     * the history tests below read back.
     */
    private val appState = """{"day":"2026-12-01","state":{"ob":{"weight":81.4},"water":1.5,"workoutLogged":true}}"""

    @Test fun storageRoundTripAndChatsKeyFillsChatTables() = offMain {
        assertTrue(bridge.storageSet("theme", "dark"))
        // Storing the chats key also fills the chat tables: one chat with one message shows as
        // messages 1 in the chats history.
        assertTrue(bridge.storageSet("normerex.chats", """[{"id":"c1","title":"Hi","messages":[{"role":"user","text":"yo"}]}]"""))
        assertEquals("dark", JSONObject(bridge.storageLoad()).getString("theme"))
        assertEquals(1, JSONArray(bridge.history("chats", 10)).getJSONObject(0).getInt("messages"))
        // Removing the key also empties the chat history.
        assertTrue(bridge.storageRemove("normerex.chats"))
        assertEquals("[]", bridge.history("chats", 10))
        assertTrue(bridge.storageClear())
        assertEquals("{}", bridge.storageLoad())
    }

    @Test fun legacyImportRunsOnceAndKeepsExistingKeys() = offMain {
        bridge.storageSet("theme", "dark")
        // importLegacy may run once. The existing theme stays dark while the new units key is
        // added.
        assertFalse(bridge.legacyImported())
        assertTrue(bridge.importLegacy("""{"theme":"light","units":"kg"}"""))
        assertTrue(bridge.legacyImported())
        val all = JSONObject(bridge.storageLoad())
        assertEquals("dark", all.getString("theme"))
        assertEquals("kg", all.getString("units"))
    }

    @Test fun appStateFillsHistoryAndABadSnapshotIsRefused() = offMain {
        // A snapshot whose day is not a date is refused.
        assertFalse(bridge.saveAppState("""{"day":"yesterday"}"""))
        assertTrue(bridge.saveAppState(appState))
        assertEquals(appState, bridge.loadAppState())
        // The ob.weight of 81.4 shows up in the weights history as kg.
        assertEquals(81.4, JSONArray(bridge.history("weights", 10)).getJSONObject(0).getDouble("kg"), 0.0)
        assertEquals("app", JSONArray(bridge.history("sessions", 10)).getJSONObject(0).getString("source"))
        assertTrue(JSONObject(bridge.dataSummary()).getBoolean("hasProfile"))
    }

    @Test fun settingsRefuseKeysAndValuesOutsideTheWritableSet() = offMain {
        // "ask" before anything is written.
        assertEquals("ask", bridge.getSetting("ai_consent"))
        assertTrue(bridge.setSetting("ai_consent", "never"))
        assertFalse(bridge.setSetting("ai_consent", "maybe"))
        // needs_reindex can be read but not written through the bridge.
        assertFalse(bridge.setSetting("needs_reindex", "true"))
        assertEquals("never", bridge.getSetting("ai_consent"))
    }

    @Test fun dataSummaryCarriesCountsAndFlags() = offMain {
        bridge.addEntry("weight", """{"kg":80}""")
        val s = JSONObject(bridge.dataSummary())
        assertEquals(1, s.getInt("weights"))
        // "1.3.0" is the versionName that appVersion reads from the test build's package.
        assertEquals("1.3.0", s.getString("appVersion"))
        assertTrue(s.getBoolean("aiConfigured"))
        assertTrue(s.isNull("recovery"))
    }

    @Test fun historyListsEachKindNewestFirstWithinTheLimit() = offMain {
        bridge.addEntry("water", """{"date":"2026-12-01","liters":0.5}""")
        bridge.addEntry("water", """{"date":"2026-12-02","liters":0.7}""")
        bridge.addEntry("workout", """{"date":"2026-12-02","focus":"Legs"}""")
        // A limit of 1 keeps only the newest day of the two written.
        val days = JSONArray(bridge.history("days", 1))
        assertEquals(1, days.length())
        assertEquals("2026-12-02", days.getJSONObject(0).getString("date"))
        assertEquals("Legs", JSONArray(bridge.history("sessions", 5)).getJSONObject(0).getString("focus"))
        // An unknown kind gives an empty array, not an error.
        assertEquals("[]", bridge.history("steps", 5))
    }

    @Test fun addEntryAnswersInvalidOrUnknownAndDeleteEntryRemovesIt() = offMain {
        // Empty means success, "invalid" means rejected fields, such as a meal with no description
        // or a weight of 900 kg, and "unknown" means an unrecognised kind.
        assertEquals("invalid", bridge.addEntry("meal", "{}"))
        assertEquals("invalid", bridge.addEntry("weight", """{"kg":900}"""))
        assertEquals("unknown", bridge.addEntry("sleep", """{"hours":8}"""))
        assertEquals("", bridge.addEntry("meal", """{"description":"Oats","calories":350}"""))
        val meal = JSONArray(bridge.history("meals", 10)).getJSONObject(0)
        assertEquals(350, meal.getInt("calories"))
        assertTrue(bridge.deleteEntry("meals", meal.getLong("id")))
        // The second delete of the same id returns false because the row is gone.
        assertFalse(bridge.deleteEntry("meals", meal.getLong("id")))
    }

    /** Picks [file] in the document picker that the last bridge call opened. */
    private fun pick(file: File?) {
        val shadow = shadowOf(page.activity)
        val started = shadow.nextStartedActivityForResult
        // -1 is RESULT_OK and 0 is RESULT_CANCELED. A null file sends no data, which MainActivity
        // answers with "cancelled".
        shadow.receiveResult(started.intent, if (file == null) 0 else -1, file?.let { Intent().setData(Uri.fromFile(it)) })
    }

    @Test fun exportWritesTheChosenFileAndImportRestoresIt() {
        val file = File(app.cacheDir, "export.json")
        offMain { bridge.saveAppState(appState); bridge.addEntry("meal", """{"description":"Oats"}""") }
        bridge.exportData(7)
        pick(file)
        // Waits for the background thread's resolve for call id 7.
        assertEquals("written", page.awaitResolve(7).getString("outcome"))
        // The written document carries the format marker that import checks.
        assertEquals("normerex-export", JSONObject(file.readText()).getString("format"))

        // Clears the stored keys and the meal so the import has something to restore.
        offMain { bridge.storageClear(); bridge.deleteEntry("meals", JSONArray(bridge.history("meals", 1)).getJSONObject(0).getLong("id")) }
        bridge.importData(8)
        pick(file)
        assertEquals("imported", page.awaitResolve(8).getString("outcome"))
        offMain {
            assertEquals("Oats", JSONArray(bridge.history("meals", 10)).getJSONObject(0).getString("description"))
            assertEquals(appState, bridge.loadAppState())
        }
    }

    @Test fun importOfAFileThatIsNotAnExportFailsAndACancelledPickResolves() {
        // Valid JSON with the wrong format makes store.import throw; its message comes back as the
        // error.
        val file = File(app.cacheDir, "other.json").apply { writeText("""{"format":"something-else"}""") }
        bridge.importData(3)
        pick(file)
        val failed = page.awaitResolve(3)
        assertEquals("failed", failed.getString("outcome"))
        assertEquals("not a Normerex export", failed.getString("error"))
        bridge.exportData(4)
        // A cancelled pick resolves at once with "cancelled".
        pick(null)
        assertEquals("cancelled", page.awaitResolve(4).getString("outcome"))
    }

    @Test fun deleteAllDataEmptiesTheCounts() {
        offMain { bridge.saveAppState(appState) }
        bridge.deleteAllData(5)
        // deleteAllData answers from its thread only after wipe and catalog clear have both
        // finished.
        assertEquals("deleted", page.awaitResolve(5).getString("outcome"))
        val s = offMain { JSONObject(bridge.dataSummary()) }
        assertEquals(0, s.getInt("weights"))
        assertEquals(0, s.getInt("storageKeys"))
        assertFalse(s.getBoolean("hasProfile"))
    }

    @Test fun networkStateIsReadAndEveryChangeIsPushedToThePage() {
        assertTrue(bridge.isOnline())
        assertTrue(JSONObject(bridge.networkInfo()).getBoolean("online"))
        assertTrue(bridge.aiConfigured())
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The default shadowed network counts as metered.
        assertTrue(bridge.isMetered())
        val network = cm.activeNetwork!!
        // Drops the active network and fires onLost on every registered callback, as a real loss
        // would.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // Runs the evaluateJavascript call that js posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val pushed = shadowOf(page.web).lastEvaluatedJavascript
        // The pushed script has the form normerexNetwork({"online":false,...}).
        assertTrue(pushed, pushed.startsWith("${MainActivity.NETWORK_FUNCTION}({\"online\":false"))
    }

    @Test fun playVideoOpensThePlayerOnlyForAnAllowedUrl() {
        // A host that is not allowed is blocked, and no activity is started.
        assertEquals("blocked", bridge.playVideo("https://elsewhere.example/v.mp4", "Squat"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(page.activity).nextStartedActivity)
        // A URL that the test configuration allows.
        val url = "https://localhost:54321/storage/v1/object/public/exercise-media/squat.mp4"
        assertEquals("opened", bridge.playVideo(url, "Squat"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra(VideoPlayerActivity.EXTRA_URL))
    }

    @Test fun notificationPermissionIsAskedAndANotificationIsPosted() {
        // Not granted yet, so the answer is denied.
        assertEquals("denied", bridge.notificationPermission())
        bridge.requestNotificationPermission(9)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Calls the result callback directly. The activity ignores grantResults and reads the
        // permission again.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals("granted", page.awaitResolve(9).getString("permission"))
        // Expects exactly one posted notification titled Water.
        bridge.notify("Water", "Time for a glass")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Water", shadowOf(posted.single()).contentTitle)
    }

    @Test fun openExternalHandsTheLinkToAViewIntent() {
        bridge.openExternal("https://example.org/help")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/help", started.dataString)
    }

    @Test fun remindersScheduleOneDailyAlarmEachAndTheReceiverPostsThem() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        bridge.setReminders("""[{"time":"08:00","title":"Water","body":"Drink"},{"time":"20:30","title":"Stretch","body":"10 min"}]""")
        // Two valid entries give two alarms, in slots 0 and 1.
        assertEquals(2, alarms.scheduledAlarms.size)
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms[0].intervalMs)
        // Replays the broadcast the first alarm would send, through the receiver itself.
        val fired = shadowOf(alarms.scheduledAlarms[0].operation).savedIntent
        ReminderReceiver().onReceive(app, fired)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        // An unreadable plan cancels every alarm and schedules none.
        bridge.setReminders("not json")
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
