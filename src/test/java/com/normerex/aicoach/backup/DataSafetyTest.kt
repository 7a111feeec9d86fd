/*
 * Covers four data-safety paths: staging a backup bundle, importing a restored bundle at the next
 * start, recovering from a database file that is not SQLite, and upgrading a hand-built version 2
 * schema. Setup work calls LocalStore directly inside offMain, and checks go through
 * MainActivity's bridge via Page. Each test depends on tearDown forgetting the shared store, so
 * the next LocalStore.get or app start reopens the files from disk. startApp must come before any
 * bridge query that needs the activity's start-up restore or recovery to have finished.
 */
package com.normerex.aicoach.backup

import android.database.sqlite.SQLiteDatabase
import com.normerex.aicoach.MainActivity
import com.normerex.aicoach.Page
import com.normerex.aicoach.data.LocalStore
import com.normerex.aicoach.forgetStore
import com.normerex.aicoach.offMain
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

/** Job 29 (cloud backup and restore) and job 30 (recovery and schema upgrade). */
@RunWith(RobolectricTestRunner::class)
class DataSafetyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store get() = LocalStore.get(app)
    /**
     * The restore path: a bundle copied here before a start must be imported by that start and
     * then be gone.
     */
    private val bundle = File(File(app.filesDir, LocalStore.BACKUP_DIR), NormerexBackupAgent.FILE)
    /**
     * One weight of 77.5 under state.ob.weight; the tests expect it back as kg 77.5 in the weights
     * history.
     */
    private val appState = """{"day":"2026-12-01","state":{"ob":{"weight":77.5}}}"""

    @After fun tearDown() = forgetStore()

    /** Starts MainActivity and waits until its start-up restore is done and the page is loaded. */
    private fun startApp(): Page {
        val page = Page.start()
        // Polls up to 400 times with a 25 ms pause, about ten seconds, draining the main looper
        // each time; the page loading START_URL is taken as proof that start-up work is done.
        repeat(400) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (shadowOf(page.web).lastLoadedUrl == MainActivity.START_URL) return page
            Thread.sleep(25)
        }
        throw AssertionError("the page never loaded")
    }

    /**
     * Staging returns null while cloud_backup is off, and switching it off again must also delete
     * the file that was already staged.
     */
    @Test fun backupStagesABundleOnlyWithTheSettingOn() = offMain {
        store.saveAppState(appState)
        assertNull(NormerexBackupAgent.stage(app))
        store.putSetting("cloud_backup", "true")
        val staged = NormerexBackupAgent.stage(app)!!
        assertEquals(77.5, JSONObject(staged.readText()).getJSONArray("weights").getJSONObject(0).getDouble("kg"), 0.0)
        store.putSetting("cloud_backup", "false")
        assertNull(NormerexBackupAgent.stage(app))
        assertFalse(staged.exists())
    }

    /**
     * The bundle is staged and kept aside, all data is wiped through the bridge, and the copy is
     * then placed at the restore path, so the weight can only come back through the import at the
     * second start.
     */
    @Test fun aRestoredBundleIsImportedAtTheNextStart() {
        offMain {
            store.saveAppState(appState)
            store.putSetting("cloud_backup", "true")
            NormerexBackupAgent.stage(app)!!.copyTo(File(app.cacheDir, "restored.json"))
        }
        val page = startApp()
        page.bridge.deleteAllData(1)
        page.awaitResolve(1)
        File(app.cacheDir, "restored.json").copyTo(bundle)
        val again = startApp()
        assertEquals(77.5, JSONArray(offMain { again.bridge.history("weights", 10) }).getJSONObject(0).getDouble("kg"), 0.0)
        assertFalse(bundle.exists())
    }

    /**
     * forgetStore closes the open store before the file is overwritten with text that is not a
     * database.
     */
    @Test fun aFileThatIsNotADatabaseIsRecoveredWithOneNotice() {
        offMain { store.saveAppState(appState) }
        forgetStore()
        app.getDatabasePath("normerex.db").writeText("this is not a database ".repeat(200))
        val page = startApp()
        val summary = JSONObject(offMain { page.bridge.dataSummary() })
        // The first summary reports the recovery, and the second reports null, so the notice is
        // shown once.
        assertEquals("unreadable", summary.getString("recovery"))
        assertEquals(0, summary.getInt("weights"))
        assertTrue(JSONObject(offMain { page.bridge.dataSummary() }).isNull("recovery"))
    }

    /**
     * The file holds only kv_store and setting tables with version 2; start-up must upgrade it,
     * rebuild the weights and chats history from the stored JSON values, and leave needs_reindex
     * at "false".
     */
    @Test fun aVersion2DatabaseIsUpgradedAndItsHistoryRebuilt() {
        val chats = """[{"id":"c1","title":"Form check","at":5,"messages":[{"role":"user","text":"Is my squat deep enough?"}]}]"""
        val file = app.getDatabasePath("normerex.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `kv_store` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
            db.execSQL("CREATE TABLE `setting` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
            db.execSQL("INSERT INTO kv_store VALUES (?, ?, 0), (?, ?, 0)", arrayOf("__normerex.appState", appState, "normerex.chats", chats))
            db.version = 2
        }
        val page = startApp()
        offMain {
            assertEquals(77.5, JSONArray(page.bridge.history("weights", 10)).getJSONObject(0).getDouble("kg"), 0.0)
            assertEquals("Form check", JSONArray(page.bridge.history("chats", 10)).getJSONObject(0).getString("title"))
            assertEquals("false", store.setting("needs_reindex"))
        }
    }
}
