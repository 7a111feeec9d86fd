package com.normerex.aicoach

import android.webkit.JavascriptInterface
import com.normerex.aicoach.data.LocalStore
import com.normerex.aicoach.data.Settings
import com.normerex.aicoach.exercise.ExerciseCatalog
import com.normerex.aicoach.exercise.ExerciseSearch
import com.normerex.aicoach.exercise.WorkoutGenerator
import com.normerex.aicoach.net.CatalogClient
import com.normerex.aicoach.net.CoachClient
import com.normerex.aicoach.net.Connectivity
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The WebView↔native JS bridge.
 *
 * What crosses it is plain data or small JSON strings.
 *
 * Every entry point returns a safe default on any failure, so a bad
 * call never crashes the app.
 *
 * The coach's auth headers are built on the native side.
 */
class NormerexBridge(
    private val host: Host,
    private val store: LocalStore,
    private val catalog: ExerciseCatalog,
) {

    // ── the host surface this bridge needs ────────────────────────────

    interface Host {
        /** Called with (callId, resultJson), possibly from a bridge thread. */
        fun resolve(callId: Int, payload: JSONObject)

        fun exportData(callId: Int)
        fun importData(callId: Int)
        fun deleteAllData(callId: Int)

        fun videoCatalog(): CatalogClient

        /** Open the in-app player. Returns a result code. */
        fun playVideo(url: String, title: String): String

        fun isOnline(): Boolean
        fun networkStatus(): Connectivity.Status

        fun coachUrl(): String
        fun anonKey(): String

        fun notificationPermission(): String
        fun requestNotificationPermission(callId: Int)
        fun showNotification(title: String, body: String)
        fun openExternal(url: String)
        fun setReminders(planJson: String)
        fun appVersion(): String
        fun isMetered(): Boolean
    }

    /**
     * This is atomic because bridge calls arrive on the WebView's bridge thread while workers
     * clear it.
     */
    private val coachBusy = AtomicBoolean(false)

    // ── generic key/value storage ─────────────────────────────────────

    @JavascriptInterface
    fun storageLoad(): String = guard("{}") {
        JSONObject(store.storageAll()).toString()
    }

    @JavascriptInterface
    fun storageSet(key: String, value: String): Boolean = guard(false) {
        store.storageSet(key, value)
        true
    }

    @JavascriptInterface
    fun storageRemove(key: String): Boolean = guard(false) {
        store.storageRemove(key); true
    }

    @JavascriptInterface
    fun storageClear(): Boolean = guard(false) { store.storageClear(); true }

    @JavascriptInterface
    fun legacyImported(): Boolean = guard(true) { store.legacyImported() }

    /** Copy keys from WebView localStorage into the store. */
    @JavascriptInterface
    fun importLegacy(json: String): Boolean = guard(false) {
        val obj = JSONObject(json)
        // Each value is read with optString, so non-string values are stored as text.
        val map = obj.keys().asSequence().associateWith { obj.optString(it) }
        store.importLegacy(map)
    }

    // ── the app state blob ────────────────────────────────────────────

    @JavascriptInterface
    fun loadAppState(): String = guard("") { store.loadAppState() ?: "" }

    @JavascriptInterface
    fun saveAppState(json: String): Boolean = guard(false) { store.saveAppState(json) }

    // ── settings ──────────────────────────────────────────────────────

    @JavascriptInterface
    fun getSetting(key: String): String = guard("") { store.setting(key) ?: "" }

    /** Refuses a key or value outside the writable set. Returns whether
     *  the write landed. */
    @JavascriptInterface
    fun setSetting(key: String, value: String): Boolean = guard(false) {
        val allowed = Settings.WRITABLE[key]
        // An unknown key, or a value outside that key's allowed set, returns false without
        // writing.
        if (allowed == null || value !in allowed) false
        else { store.putSetting(key, value); true }
    }

    // ── data reads/writes ─────────────────────────────────────────────

    /** Store summary plus online/AI/version flags and any recovery notice. */
    @JavascriptInterface
    fun dataSummary(): String = guard("{}") {
        // A missing recovery notice is written as JSONObject.NULL, so the key is always present.
        store.summary()
            .put("online", host.isOnline())
            .put("aiConfigured", host.coachUrl().isNotEmpty())
            .put("appVersion", host.appVersion())
            .put("recovery", store.takeRecoveryNotice() ?: JSONObject.NULL)
            .toString()
    }

    @JavascriptInterface
    fun history(kind: String, limit: Int): String =
        guard("[]") { store.history(kind, limit).toString() }

    /**
     * Add one entry of any kind. The JSON object carries the fields;
     * dates default to today.
     */
    @JavascriptInterface
    fun addEntry(kind: String, json: String): String = guard("invalid") {
        // Malformed JSON, or a missing or non-numeric kg, description or liters, ends in the
        // "invalid" fallback.
        val o = JSONObject(json)
        val date = o.optString("date", LocalStore.today())
        when (kind) {
            "weight" -> store.addWeight(date, o.getDouble("kg"))
            "meal" -> store.addMeal(
                date,
                o.optString("meal", "Meal"),
                o.getString("description"),
                calories = if (o.has("calories") && !o.isNull("calories")) o.getInt("calories") else null,
                proteinG = if (o.has("proteinG") && !o.isNull("proteinG")) o.getDouble("proteinG") else null,
            )
            "water" -> store.addWater(date, o.getDouble("liters"))
            "workout" -> store.addWorkout(
                date,
                o.optString("focus").takeIf { it.isNotEmpty() },
                o.optString("note").takeIf { it.isNotEmpty() },
            )
            else -> return@guard "unknown"
        }
        ""
    }

    /** Returns whether a row was deleted. */
    @JavascriptInterface
    fun deleteEntry(kind: String, id: Long): Boolean =
        guard(false) { store.deleteEntry(kind, id) }

    // ── export / import / delete everything ───────────────────────────

    @JavascriptInterface
    fun exportData(callId: Int) = host.exportData(callId)

    @JavascriptInterface
    fun importData(callId: Int) = host.importData(callId)

    @JavascriptInterface
    fun deleteAllData(callId: Int) = host.deleteAllData(callId)

    // ── connectivity ──────────────────────────────────────────────────

    @JavascriptInterface
    fun isOnline(): Boolean = host.isOnline()

    /** Full network status as JSON. */
    @JavascriptInterface
    fun networkInfo(): String = host.networkStatus().toJson().toString()

    /**
     * This uses the same rule as dataSummary's aiConfigured: a non-empty coach URL.
     */
    @JavascriptInterface
    fun aiConfigured(): Boolean = host.coachUrl().isNotEmpty()

    // ── the coach relay (a native fetch, off the UI thread) ───────────

    /**
     * Relay one coach call. The coach URL comes from the host and the
     * credential is looked up here from storage; the web passes only the
     * request body and the consent decision.
     *
     * `callId` is resolved with `{status, text, error?}`.
     * One call may be in flight at a time.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun coachRequest(callId: Int, body: String, consented: Boolean) {
        // Only one coach call may run at a time. A second call is answered at once with "busy" and
        // starts no thread, and the first call's result is not affected.
        if (!coachBusy.compareAndSet(false, true)) {
            host.resolve(callId, JSONObject().put("status", 0).put("error", "busy"))
            return
        }
        Thread {
            val result = JSONObject()
            try {
                val url = host.coachUrl()
                // A failed settings read counts as "ask" rather than failing the whole call.
                val consent = try {
                    store.setting(Settings.AI_CONSENT) ?: "ask"
                } catch (_: JSONException) {
                    "ask"
                } catch (_: RuntimeException) {
                    "ask"
                }
                when {
                    // The checks run in this order and the first failing one sets the error. So a
                    // missing URL reports not_configured even without consent, and an offline
                    // device reports offline before the URL is validated.
                    url.isEmpty() -> result.put("status", 0).put("error", "not_configured")
                    // Only a stored "never" refuses regardless of the web's flag. Any other stored
                    // value, including the "ask" fallback when the read fails, defers to
                    // `consented`.
                    consent == "never" || !consented ->
                        result.put("status", 0).put("error", "no_consent")
                    !host.isOnline() -> result.put("status", 0).put("error", "offline")
                    !CoachClient.isAllowedUrl(url, false) ->
                        result.put("status", 0).put("error", "bad_url")
                    else -> {
                        // The credential is the first storage entry whose key passes
                        // isCredentialKey. If there is none, or the read fails, null is passed to
                        // authHeaders.
                        val credential = try {
                            store.storageAll().entries
                                .firstOrNull { LocalStore.isCredentialKey(it.key) }?.value
                        } catch (_: JSONException) {
                            null
                        } catch (_: RuntimeException) {
                            null
                        }
                        // The timestamp is whole seconds, e.g. 12_345_678 ms becomes 12_345.
                        val headers = CoachClient.authHeaders(
                            host.anonKey(), credential,
                            (System.currentTimeMillis() / 1000),
                        )
                        val r = CoachClient.post(url, body, headers)
                        result.put("status", r.status).put("text", r.text)
                        r.error?.let { result.put("error", it) }
                    }
                }
            } catch (_: RuntimeException) {
                // A RuntimeException from any step is reported as status 0 with error "network",
                // replacing any error already set.
                result.put("status", 0).put("error", "network")
            } finally {
                // The flag is cleared in finally, so it resets even after an exception. It is
                // cleared before resolve, so the page can start its next call as soon as it sees
                // this result.
                coachBusy.set(false)
            }
            // resolve runs on this worker thread, which Host.resolve allows.
            host.resolve(callId, result)
        }.start()
    }

    // ── video catalog ─────────────────────────────────────────────────

    /** The cached catalog (may be empty). */
    @JavascriptInterface
    fun videoCatalog(): String = guard("{\"items\":[]}") {
        host.videoCatalog().cached().toString()
    }

    /** Refresh the catalog; resolves `callId` with the result. */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun refreshVideoCatalog(callId: Int, force: Boolean) {
        // This call is outside guard. The result reaches the page whenever refresh invokes the
        // callback.
        host.videoCatalog().refresh(force, host.isOnline()) { host.resolve(callId, it) }
    }

    /** Launch the in-app player. */
    @JavascriptInterface
    fun playVideo(url: String, title: String): String =
        guard("invalid") { host.playVideo(url, title.take(80)) }

    // ── the exercise library ──────────────────────────────────────────

    /** Light status of the exercise catalog. */
    @JavascriptInterface
    fun exerciseStatus(): String = guard("{\"state\":\"error\"}") {
        catalog.statusJson().toString()
    }

    /** Load the catalog off the UI thread. Resolves with the final status. */
    @JavascriptInterface
    fun exerciseLoad(callId: Int) {
        Thread {
            // Any RuntimeException becomes an error state, so the callId is resolved either way.
            val status = try {
                catalog.ensureLoaded()
                catalog.statusJson()
            } catch (_: RuntimeException) {
                JSONObject().put("state", "error")
            }
            host.resolve(callId, status)
        }.start()
    }

    /**
     * This is null whenever the catalog is in any state other than Ready.
     */
    private fun ready(): ExerciseCatalog.State.Ready? =
        catalog.current() as? ExerciseCatalog.State.Ready

    /** Facets for the filter UI. */
    @JavascriptInterface
    fun exerciseFacets(): String = guard("{}") {
        ready()?.let { ExerciseSearch.facets(it.exercises).toString() } ?: "{}"
    }

    /** Paged exercise search (see ExerciseSearch.Query.fromJson for the
     *  shape JS sends). An unloaded library returns an empty page marked
     *  `loading` instead of throwing. Each item carries `favorite` and
     *  `hasVideo` flags. */
    @JavascriptInterface
    fun exerciseSearch(json: String): String = guard("{\"total\":0,\"items\":[]}") {
        // This is checked before parsing the input, so while the library loads even malformed JSON
        // gets the loading page.
        val r = ready() ?: return@guard "{\"total\":0,\"items\":[],\"loading\":true}"
        val input = JSONObject(json)
        val query = ExerciseSearch.Query.fromJson(input)
        // This set serves both the favorites scope filter and each item's favorite flag.
        val favs = store.favoriteIds().toSet()
        val videos = catalog.videos.exerciseIds()
        val page = when (input.optString("scope")) {
            // Scoped searches filter the universe on the native side and
            // paginate THAT, so total describes the filtered set.
            "favorites" -> ExerciseSearch.run(r.exercises, query.copy(ids = favs))
            "videos" -> ExerciseSearch.run(r.exercises, query.copy(ids = videos))
            "recent" -> {
                // Kept in the order of the store's recent ids.
                val recentIds = store.recentIds(LocalStore.RECENT_LIMIT)
                // Recent ids are matched in one unpaged pass with offset 0 and limit 1000, then
                // reordered by recency and paged here. For example, recent [c,a,b] all matching
                // with offset 1 and limit 1 gives [a] with total 3.
                val all = ExerciseSearch.run(
                    r.exercises,
                    query.copy(ids = recentIds.toSet(), offset = 0, limit = 1000),
                ).items.associateBy { it.id }
                // Recent ids that are not in the library or don't match the query are dropped, so
                // total counts only what remains.
                val ordered = recentIds.mapNotNull { all[it] }
                ExerciseSearch.Page(
                    total = ordered.size,
                    items = ordered.drop(query.offset).take(query.limit),
                )
            }
            else -> ExerciseSearch.run(r.exercises, query)
        }
        JSONObject()
            .put("total", page.total)
            .put("items", JSONArray().apply {
                for (e in page.items) put(
                    e.summaryJson()
                        .put("favorite", favs.contains(e.id))
                        .put("hasVideo", videos.contains(e.id)),
                )
            })
            .toString()
    }

    /** One exercise's detail, plus its favorite flag and video (from the
     *  catalog's own videos, else the video catalog). */
    @Throws(IOException::class)
    @JavascriptInterface
    fun exerciseDetail(id: String): String = guard("") {
        val r = ready() ?: return@guard ""
        // A null byId or an unknown id both give "".
        val e = r.byId?.get(id) ?: return@guard ""
        // The video comes from the library's own videos first, then the video catalog by id and
        // name. If neither has one, the key is JSON null.
        e.detailJson()
            .put("favorite", store.isFavorite(id))
            .put("video", (catalog.videos.videoFor(id)
                ?: host.videoCatalog().findVideo(id, e.name))?.toJson()
                ?: JSONObject.NULL)
            .toString()
    }

    /** Name → exercise id, or "" when nothing matches. */
    @JavascriptInterface
    fun exerciseFind(name: String): String = guard("") {
        // The name is cut to 200 characters before lookup.
        catalog.findByName(name.take(200))?.id ?: ""
    }

    /** Videos that match an actual catalog exercise. */
    @JavascriptInterface
    fun exerciseVideoCount(): Int = guard(0) {
        val r = ready() ?: return@guard 0
        // Video ids with no entry in the loaded library are not counted.
        catalog.videos.exerciseIds().count { r.byId?.containsKey(it) == true }
    }

    @JavascriptInterface
    fun isMetered(): Boolean = host.isMetered()

    @JavascriptInterface
    fun exerciseSetFavorite(id: String, on: Boolean): Boolean = guard(false) {
        val r = ready() ?: return@guard false
        // A favorite is recorded only for ids in the loaded library. While it is unloaded this
        // returns false.
        if (r.byId?.containsKey(id) != true) return@guard false
        store.setFavorite(id, on); true
    }

    @JavascriptInterface
    fun exerciseViewed(id: String): Boolean = guard(false) {
        val r = ready() ?: return@guard false
        // Views are recorded only for known ids, so recent lists hold only library exercises.
        if (r.byId?.containsKey(id) != true) return@guard false
        store.recordView(id); true
    }

    /** Swap-sheet candidates for `id`, narrowed to the given equipment. */
    @JavascriptInterface
    fun exerciseAlternatives(id: String, equipmentJson: String): String = guard("[]") {
        val r = ready() ?: return@guard "[]"
        val current = r.byId?.get(id) ?: return@guard "[]"
        // A malformed equipment array becomes an empty set instead of failing the call.
        val equipment = try {
            val a = JSONArray(equipmentJson)
            (0 until a.length()).map { a.optString(it) }.toSet()
        } catch (_: JSONException) {
            emptySet()
        }
        ExerciseCatalog.list(
            WorkoutGenerator.alternatives(r.exercises, current, equipment, 10),
        ).toString()
    }

    /** The coach path: prompt text (+ optional profile) in, a parsed
     *  intent plus — when the prompt asks for a workout — the generated
     *  plan and candidate list out. */
    @JavascriptInterface
    fun workoutSuggest(json: String): String = guard("") {
        val r = ready() ?: return@guard ""
        val input = JSONObject(json)
        // Prompt text is capped at 2000 characters.
        val text = input.optString("text").take(2000)
        val intent = WorkoutGenerator.parseIntent(text, input.optJSONObject("profile"))
        // One date is read and used for both the plan and the candidates, so they agree even
        // across midnight.
        val day = LocalStore.today()
        JSONObject()
            .put("intent", intent.toJson())
            .apply {
                // The plan and candidates are added only for a workout request; otherwise the
                // result holds just the intent.
                if (intent.isWorkoutRequest) {
                    put("plan", WorkoutGenerator.generate(r.exercises, intent, day).toJson())
                    put("candidates", ExerciseCatalog.list(
                        WorkoutGenerator.candidates(r.exercises, intent, day),
                    ))
                }
            }
            .toString()
    }

    /** The form path: structured intent in, a generated plan out. */
    @JavascriptInterface
    fun workoutGenerate(json: String): String = guard("") {
        val r = ready() ?: return@guard ""
        WorkoutGenerator.generate(
            r.exercises,
            WorkoutGenerator.intentFromForm(JSONObject(json)),
            LocalStore.today(),
        ).toJson().toString()
    }

    /** Save the plan as the user left it (up to 20 distinct, known
     *  exercise ids). Returns the plan id, or -1. */
    @JavascriptInterface
    fun workoutSave(json: String): Long = guard(-1L) {
        val r = ready()
            ?: return@guard -1L
        val o = JSONObject(json)
        val items = o.optJSONArray("items") ?: return@guard -1L
        val seen = HashSet<String>()
        // Entries that are not objects, or whose exerciseId is not in the library, are skipped.
        // Missing values default to 3 sets, "8–12" reps (also when blank) and 60 s rest.
        val saved = (0 until items.length())
            .mapNotNull { i ->
                val item = items.optJSONObject(i) ?: return@mapNotNull null
                val e = r.byId?.get(item.optString("exerciseId")) ?: return@mapNotNull null
                LocalStore.NewItem(
                    e.id, e.name,
                    sets = item.optInt("sets", 3),
                    reps = item.optString("reps", "8–12").ifBlank { "8–12" },
                    restSec = item.optInt("restSec", 60),
                )
            }
            .filter { seen.add(it.exerciseId) }
            .take(LocalStore.MAX_WORKOUT_ITEMS)
        // If nothing valid remains, nothing is saved.
        if (saved.isEmpty())
            return@guard -1L
        // A blank title becomes "Workout" and a blank goal is stored as null.
        store.saveWorkout(
            title = o.optString("title").ifBlank { "Workout" },
            source = o.optString("source"),
            goal = o.optString("goal").ifBlank { null },
            items = saved,
        )
    }

    /** One saved plan with its items resolved (missing ones flagged). */
    @JavascriptInterface
    fun workoutGet(id: Long): String = guard("") {
        store.workout(id)?.withExercises()?.toString() ?: ""
    }

    @JavascriptInterface
    fun workoutList(limit: Int): String = guard("[]") { store.workouts(limit).toString() }

    /** Set the done-set count of one plan item. Returns whether it landed. */
    @JavascriptInterface
    fun workoutSetDone(planId: Long, idx: Int, done: Int): Boolean =
        guard(false) { store.setDoneSets(planId, idx, done) }

    /** Swap one slot for a catalog exercise. */
    @JavascriptInterface
    fun workoutReplace(planId: Long, idx: Int, exerciseId: String): Boolean = guard(false) {
        // The replacement must exist in the loaded library. The slot stores the library's own id
        // and name.
        val e = ready()?.byId?.get(exerciseId) ?: return@guard false
        store.replaceItem(planId, idx, e.id, e.name)
    }

    @JavascriptInterface
    fun workoutComplete(planId: Long): String = guard("") {
        store.completeWorkout(planId)?.withExercises()?.toString() ?: ""
    }

    @JavascriptInterface
    fun workoutDelete(planId: Long): Boolean = guard(false) {
        store.deleteWorkout(planId)
    }

    /** Reset the stored exercise data. */
    @JavascriptInterface
    fun exerciseResetData(): Boolean = guard(false) { store.resetExerciseData(); true }

    /** Stamp each item of the plan's `items` array with its resolved
     *  exercise summary (or `missing: true`). Needs the library loaded,
     *  otherwise every item is flagged missing. */
    @Throws(JSONException::class)
    private fun JSONObject.withExercises(): JSONObject {
        // This edits the plan JSON in place and returns the same object. If the library is not
        // Ready, every item gets missing:true. A plan without an items array is returned
        // unchanged.
        val r = ready()
        val items = optJSONArray("items") ?: return this
        for (i in 0 until items.length()) {
            // A non-object item throws here, and the caller's guard turns that into its fallback.
            val item = items.getJSONObject(i)
            val e = r?.byId?.get(item.optString("exerciseId"))
            if (e != null) item.put("exercise", e.summaryJson())
            else item.put("missing", true)
        }
        return this
    }

    // ── notifications ─────────────────────────────────────────────────

    @JavascriptInterface
    fun notificationPermission(): String = host.notificationPermission()

    /** The system permission dialog; resolves `callId` with the result. */
    @JavascriptInterface
    fun requestNotificationPermission(callId: Int) = host.requestNotificationPermission(callId)

    /** Post one system notification right now. */
    @JavascriptInterface
    fun notify(title: String, body: String) = host.showNotification(title, body)

    @JavascriptInterface
    fun openExternal(url: String) = host.openExternal(url)

    /** Hand the reminder plan to the host. */
    @JavascriptInterface
    fun setReminders(planJson: String) = host.setReminders(planJson)

    /** Failures degrade to the caller's fallback; the bridge never throws. */
    private inline fun <T> guard(fallback: T, block: () -> T): T = try {
        // Only JSONException and RuntimeException fall back; Errors still propagate. Because this
        // is inline, `return@guard` inside a block returns that value from the block.
        block()
    } catch (_: JSONException) {
        fallback
    } catch (_: RuntimeException) {
        fallback
    }
}
