/*
 * Runs the app's web front end inside a WebView and answers the calls its JavaScript bridge makes.
 * onCreate opens the store and catalog, registers the bridge, and starts pushing network changes
 * into the page. It loads the start page only after a background thread has imported any pending
 * restored bundle. Requests that need a system screen, such as the document picker or the
 * permission dialog, store the page's call id in a field and answer through resolve when the
 * result arrives. Slow work runs on plain threads. js moves every script back to the UI thread, so
 * any thread can answer the page.
 */
package com.normerex.aicoach

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import com.normerex.aicoach.backup.NormerexBackupAgent
import com.normerex.aicoach.data.LocalStore
import com.normerex.aicoach.exercise.ExerciseCatalog
import com.normerex.aicoach.net.CatalogClient
import com.normerex.aicoach.net.Connectivity
import com.normerex.aicoach.net.MediaPolicy
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The app's one screen: the web front end in a WebView, with [NormerexBridge] as its JavaScript interface.
 * This activity is the bridge's [NormerexBridge.Host].
 */
class MainActivity : Activity(), NormerexBridge.Host {

    private lateinit var web: WebView
    private lateinit var store: LocalStore
    private lateinit var catalog: ExerciseCatalog
    /**
     * Starts as a no-op, so onDestroy can call it even if Connectivity.watch never replaced it.
     */
    private var unwatch: () -> Unit = {}
    /**
     * These hold the call id of the picker or permission request in flight. A second request
     * before the first result overwrites the id, so the earlier call is never resolved.
     */
    private var exportCallId = 0
    private var importCallId = 0
    private var permissionCallId = 0

    /**
     * True only in debuggable builds; MediaPolicy and CatalogClient both receive it to loosen
     * their URL checks.
     */
    private val debug get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Built on first use from two string resources and shared by playVideo and the catalog client,
     * so both apply the same host list.
     */
    private val mediaHosts by lazy {
        MediaPolicy.allowedHosts(getString(R.string.supabase_url), getString(R.string.media_hosts))
    }
    /**
     * Created on first use. It caches the catalog in video_catalog.json under filesDir, which
     * deleteAllData clears through videoCatalog().
     */
    private val catalogClient by lazy {
        CatalogClient(
            File(filesDir, "video_catalog.json"), getString(R.string.supabase_url),
            getString(R.string.supabase_anon_key), mediaHosts, debug,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore.get(this)
        catalog = ExerciseCatalog.get(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Registered before loadUrl runs, so window.Normerex already exists when the page's
        // scripts first run.
        web.addJavascriptInterface(NormerexBridge(this, store, catalog), BRIDGE_NAME)
        setContentView(web)
        // Each status change becomes a call to normerexNetwork with the status as a JSON literal.
        // js posts it to the UI thread whichever thread the callback runs on.
        unwatch = Connectivity.watch(this) { status -> js("$NETWORK_FUNCTION(${status.toJson()})") }
        // A bundle that a cloud restore left behind goes into the store before the page can read it.
        thread {
            NormerexBackupAgent.restorePendingImport(this)
            // loadUrl has to run on the UI thread, and the restore above must finish before it.
            runOnUiThread { web.loadUrl(START_URL) }
        }
    }

    override fun onDestroy() {
        // Stops the network watch so no further status changes are pushed to this activity's
        // WebView after it is destroyed.
        unwatch()
        super.onDestroy()
    }

    /**
     * evaluateJavascript must be called on the UI thread; the script's return value is ignored.
     */
    private fun js(script: String) = runOnUiThread { web.evaluateJavascript(script, null) }

    /**
     * The payload's JSON text is pasted in as an object literal. For example, call 7 with outcome
     * written evaluates normerexResolve(7, {"outcome":"written"}).
     */
    override fun resolve(callId: Int, payload: JSONObject) = js("$RESOLVE_FUNCTION($callId, $payload)")

    /**
     * Starts every answer for export, import and delete; callers add fields such as count or
     * error.
     */
    private fun outcome(word: String) = JSONObject().put("outcome", word)

    // ── export / import / delete everything ───────────────────────────

    override fun exportData(callId: Int) = runOnUiThread {
        // onActivityResult reads this id back by request code.
        exportCallId = callId
        // The picker suggests normerex-export.json as the file name; the chosen URI comes back to
        // onActivityResult under REQUEST_EXPORT.
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "normerex-export.json"),
            REQUEST_EXPORT,
        )
    }

    override fun importData(callId: Int) = runOnUiThread {
        importCallId = callId
        // Any MIME type may be picked; store.import decides whether the content is a real export.
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
            REQUEST_IMPORT,
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes return without resolving anything; the notification request is
        // answered in onRequestPermissionsResult instead.
        val callId = when (requestCode) {
            REQUEST_EXPORT -> exportCallId
            REQUEST_IMPORT -> importCallId
            else -> return
        }
        val uri = data?.data
        // A cancelled pick, or one with no URI, is answered at once without starting a thread.
        if (resultCode != RESULT_OK || uri == null) return resolve(callId, outcome("cancelled"))
        // File and database work runs off the UI thread, and resolve posts the answer back.
        thread {
            val result = try {
                if (requestCode == REQUEST_EXPORT) {
                    val doc = store.export(appVersion()).toString()
                    // Mode "wt" truncates the file, so a shorter export leaves none of an older
                    // file's tail. A null stream throws here and ends up as "failed".
                    contentResolver.openOutputStream(uri, "wt")!!.use { it.write(doc.toByteArray()) }
                    // Runs only after the write has returned without throwing.
                    store.markExported()
                    outcome("written")
                } else {
                    val text = contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                    // count is whatever store.import returns. Text that isn't JSON throws in the
                    // JSONObject constructor and becomes "failed".
                    outcome("imported").put("count", store.import(JSONObject(text)))
                }
            } catch (e: Exception) {
                // Any exception becomes a "failed" answer that carries its message, or the class
                // name when the message is null; the test expects "not a Normerex export" here.
                outcome("failed").put("error", e.message ?: e.javaClass.simpleName)
            }
            resolve(callId, result)
        }
    }

    override fun deleteAllData(callId: Int) {
        // Wipes the store, then the video cache, and only then answers, all off the UI thread.
        thread {
            store.wipe()
            videoCatalog().clear()
            resolve(callId, outcome("deleted"))
        }
    }

    // ── network, settings, version ────────────────────────────────────

    override fun isOnline(): Boolean = Connectivity.isOnline(this)
    override fun networkStatus(): Connectivity.Status = Connectivity.status(this)
    override fun isMetered(): Boolean = Connectivity.isMetered(this)

    override fun coachUrl(): String = getString(R.string.coach_url)
    override fun anonKey(): String = getString(R.string.supabase_anon_key)
    /**
     * versionName can be null, which gives an empty string here.
     */
    override fun appVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    // ── videos ────────────────────────────────────────────────────────

    override fun videoCatalog(): CatalogClient = catalogClient

    override fun playVideo(url: String, title: String): String {
        // A URL passes if the seeded catalog lists it as verified or MediaPolicy allows it.
        // Otherwise nothing is started.
        if (url !in catalog.videos.verifiedUrls() && !MediaPolicy.isAllowedMediaUrl(url, mediaHosts, debug)) {
            return "blocked"
        }
        runOnUiThread {
            startActivity(Intent(this, VideoPlayerActivity::class.java)
                .putExtra(VideoPlayerActivity.EXTRA_URL, url).putExtra(VideoPlayerActivity.EXTRA_TITLE, title))
        }
        // The player start is only posted, so "opened" is returned before the activity actually
        // launches.
        return "opened"
    }

    // ── notifications, links, reminders ───────────────────────────────

    override fun notificationPermission(): String {
        // Below API 33 no runtime permission exists, so only the app's notification switch
        // decides.
        val granted = Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // A missing NotificationManager counts as disabled.
        val enabled = getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false
        return if (granted && enabled) "granted" else "denied"
    }

    override fun requestNotificationPermission(callId: Int) {
        // With no dialog to show, the call is answered at once with the current state.
        if (Build.VERSION.SDK_INT < 33) {
            resolve(callId, JSONObject().put("permission", notificationPermission()))
            return
        }
        runOnUiThread {
            // The id is stored on the UI thread just before the dialog opens, so
            // onRequestPermissionsResult resolves the same call.
            permissionCallId = callId
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_NOTIFICATIONS) return
        // grantResults is ignored. The state is read again, so the answer also reflects
        // notifications switched off in system settings.
        resolve(permissionCallId, JSONObject().put("permission", notificationPermission()))
    }

    override fun showNotification(title: String, body: String) = ReminderReceiver.post(this, title, body)

    /**
     * If no app on the device handles the URI, nothing happens and the page is not told.
     */
    override fun openExternal(url: String) = runOnUiThread {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            // Nothing on the device opens it.
        }
    }

    override fun setReminders(planJson: String) = ReminderReceiver.schedule(this, planJson)

    companion object {
        /** The name the page calls the bridge by: `window.Normerex`. */
        const val BRIDGE_NAME = "Normerex"
        /** The page's function that receives `(callId, payload)`. */
        const val RESOLVE_FUNCTION = "normerexResolve"
        /** The page's function that receives each network status change. */
        const val NETWORK_FUNCTION = "normerexNetwork"
        /** The web front end, built elsewhere, is packaged under src/main/assets/www/. */
        const val START_URL = "file:///android_asset/www/index.html"

        // These codes tell apart the results that arrive in onActivityResult and
        // onRequestPermissionsResult.
        private const val REQUEST_EXPORT = 1
        private const val REQUEST_IMPORT = 2
        private const val REQUEST_NOTIFICATIONS = 3
    }
}
