package com.normerex.aicoach.data

import android.content.Context
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import androidx.room.Room
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Device-only data layer on an encrypted (SQLCipher) SQLite database.
 *
 * One process-wide instance, opened lazily on first use. An open failure is recovered from rather than being
 * fatal: a database that cannot be read (or whose key is gone) is deleted together with its key, and any other
 * failure renames the file aside and starts fresh. Either way a recovery notice is stored so the UI can tell
 * the user what happened.
 */
class LocalStore private constructor(private val context: Context) {

  private val lock = Any()
  @Volatile private var dbRef: NormerexDatabase? = null

  /** The open database, opened on first use. */
  fun db(): NormerexDatabase = dbRef ?: synchronized(lock) {
    // The second read under the lock stops two threads from both opening. dbRef is volatile so the
    // fast path sees a fully opened instance.
    dbRef ?: open().also { dbRef = it }
  }

  private fun build(pass: ByteArray): NormerexDatabase =
    Room.databaseBuilder(context, NormerexDatabase::class.java, NAME)
      .openHelperFactory(SupportOpenHelperFactory(pass))
      .addMigrations(*NormerexDatabase.MIGRATIONS)
      .build()

  private fun open(): NormerexDatabase {
    loadSqlCipher()
    // A failed open is recovered from once and retried on a fresh database; the notice records what happened.
    var recovered: String? = null
    val db = try {
      // Room opens the file lazily, so touching writableDatabase here forces a wrong key or a
      // damaged file to throw inside this try instead of on some later query.
      build(DbKey.passphrase(context)).also { it.openHelper.writableDatabase }
    } catch (e: Exception) {
      recovered = recover(e)
      // The passphrase is fetched again because the unreadable path has destroyed the old key. A
      // failure on this second attempt is not caught and propagates to the caller.
      build(DbKey.passphrase(context)).also { it.openHelper.writableDatabase }
    }
    // The notice is written only after the retry has succeeded, so it lands in the new database.
    if (recovered != null) db.settings().put(SettingRow(Settings.RECOVERY_NOTICE, recovered))
    reindexIfNeeded(db)
    return db
  }

  /**
   * @return "unreadable" — the database could not be read or its key is unavailable, so the file and the key
   * were removed — or "kept_copy", when the file was renamed aside for any other failure.
   */
  private fun recover(cause: Exception): String {
    val dbFile = context.getDatabasePath(NAME)
    // SQLite reports a wrong key as "file is not a database", so that message is treated like
    // corruption. A null message counts as no match.
    val irrecoverable = cause is DbKey.KeyUnavailableException ||
      cause is SQLiteDatabaseCorruptException ||
      (cause is SQLiteException && (cause.message ?: "").contains("not a database", ignoreCase = true))
    if (irrecoverable) {
      // A file that cannot be opened is deleted rather than kept, and its passphrase goes with it.
      context.deleteDatabase(NAME)
      DbKey.destroy(context)
      return "unreadable"
    }
    // The timestamp suffix keeps several kept copies apart, and wipe() deletes everything with the
    // "$NAME.failed-" prefix, so the two must stay in step.
    dbFile.renameTo(File(dbFile.parentFile, "$NAME.failed-${System.currentTimeMillis()}"))
    // Sidecar files are removed so the fresh database does not pick up the old file's journal or
    // WAL.
    listOf("-wal", "-shm", "-journal").forEach { File(dbFile.path + it).delete() }
    return "kept_copy"
  }

  /** Rebuilds the history tables from the stored app state and chats when the `needs_reindex` flag is set. */
  private fun reindexIfNeeded(db: NormerexDatabase) {
    // Only the exact string "true" triggers a rebuild.
    if (db.settings().get(Settings.NEEDS_REINDEX) != "true") return
    // The flag is reset in the same transaction as the rebuild, so a failed ingest leaves it set
    // for the next open.
    db.runInTransaction {
      db.kv().get(KEY_APP_STATE)?.let { ingestAppState(db, it) }
      ingestChats(db, db.kv().get(KEY_CHATS))
      db.settings().put(SettingRow(Settings.NEEDS_REINDEX, "false"))
    }
  }

  fun storageAll(): Map<String, String> = db().kv().all().associate { it.key to it.value }

  fun storageSet(key: String, value: String) {
    val db = db()
    db.runInTransaction {
      db.kv().put(KvEntry(key, value, System.currentTimeMillis()))
      if (key == KEY_CHATS) ingestChats(db, value)
    }
  }

  fun storageRemove(key: String) {
    val db = db()
    // Removing the chats key also empties the chat tables, keeping them in step.
    db.runInTransaction { db.kv().remove(key); if (key == KEY_CHATS) db.history().clearChats() }
  }

  fun storageClear() {
    val db = db()
    // Clearing storage empties the chat tables but keeps all other history.
    db.runInTransaction { db.kv().clear(); db.history().clearChats() }
  }

  /** One-time migration from the browser-era storage. */
  fun legacyImported(): Boolean = setting(Settings.LEGACY_IMPORTED) == "true"

  /** Existing keys win over the imported entries. */
  fun importLegacy(entries: Map<String, String>): Boolean {
    val db = db()
    db.runInTransaction {
      val now = System.currentTimeMillis()
      val existing = db.kv().all().map { it.key }.toSet()
      // Keys already present win over imported ones. Every imported entry shares one timestamp.
      db.kv().putAll(entries.filterKeys { it !in existing }.map { KvEntry(it.key, it.value, now) })
      // Chats are ingested from whichever value survived the merge.
      ingestChats(db, db.kv().get(KEY_CHATS))
      db.settings().put(SettingRow(Settings.LEGACY_IMPORTED, "true"))
    }
    // Always true; a failure throws instead.
    return true
  }

  fun loadAppState(): String? = db().kv().get(KEY_APP_STATE)

  /** Stores the snapshot and ingests it into the history tables; a snapshot that does not parse is refused. */
  fun saveAppState(json: String): Boolean {
    // This parse only validates, so its timestamp argument does not matter. ingestAppState parses
    // again with the real time.
    if (AppStateIngest.parseSnapshot(json, 0L) == null) return false
    val db = db()
    db.runInTransaction {
      db.kv().put(KvEntry(KEY_APP_STATE, json, System.currentTimeMillis()))
      ingestAppState(db, json)
    }
    return true
  }

  /**
   * Profile, day and plans are upserted; a weight is only written when it differs from the latest one, and the
   * day's "app" workout session follows the snapshot's done flag.
   */
  private fun ingestAppState(db: NormerexDatabase, json: String) {
    val now = System.currentTimeMillis()
    val snap = AppStateIngest.parseSnapshot(json, now) ?: return
    val dao = db.history()
    snap.profile?.let { dao.putProfile(it) }
    snap.weightKg?.let { kg ->
      val latest = dao.weights(1).firstOrNull()
      // Within 0.001 kg of the latest weight counts as unchanged. For example, 80.0 followed by
      // 80.0005 writes nothing.
      if (latest == null || abs(latest.weightKg - kg) > 0.001) {
        // The id of the entry already on that day is reused, so a repeat save replaces it instead
        // of adding a second row.
        val existing = dao.weightOn(snap.day)
        dao.putWeight(WeightEntry(existing?.id ?: 0L, snap.day, kg, "profile", now))
      }
    }
    snap.daily?.let { dao.putDay(it) }
    val appSessions = dao.sessionsOn(snap.day, "app")
    // Only sessions with source "app" follow the done flag. Manual and plan sessions are never
    // touched here.
    if (snap.workoutDone && appSessions.isEmpty()) {
      dao.addSession(WorkoutSession(0L, snap.day, snap.focusToday, "app", null, now))
    } else if (!snap.workoutDone && appSessions.isNotEmpty()) {
      dao.deleteSessionsOn(snap.day, "app")
    }
    snap.plans.forEach { dao.putPlan(it) }
  }

  /** Replaces all chats and messages with those parsed from [json]. */
  private fun ingestChats(db: NormerexDatabase, json: String?) {
    val (chats, messages) = AppStateIngest.parseChats(json)
    val dao = db.history()
    // Chats are replaced, not merged. When nothing parses, the chat tables end up empty.
    dao.clearChats()
    if (chats.isNotEmpty()) dao.putChats(chats)
    if (messages.isNotEmpty()) dao.putMessages(messages)
  }

  // -- mutations the UI layer performs directly ----------------------------------------------------

  fun addWeight(date: String, kg: Double) {
    // Weights must lie in 20..400 kg inclusive. Otherwise require throws IllegalArgumentException.
    require(AppStateIngest.DATE.matches(date) && kg in 20.0..400.0)
    val db = db()
    db.runInTransaction {
      val dao = db.history()
      val existing = dao.weightOn(date)
      dao.putWeight(WeightEntry(existing?.id ?: 0L, date, kg, "manual", System.currentTimeMillis()))
      // Only the latest weight is mirrored into the app state and the profile.
      if (dao.weights(1).firstOrNull()?.date == date) {
        // formatNumber writes 72.0 as "72" and 72.5 as "72.5".
        editAppState(db) { st -> st.optJSONObject("ob")?.put("weight", formatNumber(kg)) }
        dao.profile()?.let { dao.putProfile(it.copy(weightKg = kg, updatedAt = System.currentTimeMillis())) }
      }
    }
  }

  fun addWater(date: String, liters: Double) {
    // A negative amount subtracts water.
    require(AppStateIngest.DATE.matches(date) && liters in -5.0..10.0)
    val db = db()
    db.runInTransaction {
      val dao = db.history()
      // A day with no row starts at 0 L with the profile's water target.
      val day = dao.day(date) ?: DailyLog(date, 0.0, dao.profile()?.waterTargetL, "{}", false, 0L)
      // The total is clamped to 0..30 L. For example, 0.3 plus -0.5 gives 0.0.
      val total = (day.waterL + liters).coerceIn(0.0, 30.0)
      dao.putDay(day.copy(waterL = total, updatedAt = System.currentTimeMillis()))
      // Rounded to two decimals, so 1.2345 becomes 1.23. This applies only when the stored
      // snapshot is for this same date.
      editAppState(db, date) { st -> st.put("water", Math.round(total * 100) / 100.0) }
    }
  }

  fun addMeal(date: String, meal: String, description: String, calories: Int?, proteinG: Double?): Long {
    require(AppStateIngest.DATE.matches(date) && description.isNotBlank())
    return db().history().addMeal(
      MealLog(0L, date, meal.take(40), description.take(500), calories, proteinG, System.currentTimeMillis()))
  }

  fun addWorkout(date: String, focus: String?, note: String?): Long {
    require(AppStateIngest.DATE.matches(date))
    return db().history().addSession(
      WorkoutSession(0L, date, focus?.take(FOCUS_MAX), "manual", note?.take(500), System.currentTimeMillis()))
  }

  /** Unknown kinds delete nothing. */
  fun deleteEntry(kind: String, id: Long): Boolean = when (kind) {
    "meals" -> db().history().deleteMeal(id) > 0
    "weights" -> db().history().deleteWeight(id) > 0
    "sessions" -> db().history().deleteSession(id) > 0
    else -> false
  }

  /**
   * Edits the `state` object of the stored app-state snapshot in place. With `onlyDay` set, the edit is applied
   * only when the snapshot is for that day.
   */
  private fun editAppState(db: NormerexDatabase, onlyDay: String? = null, edit: (JSONObject) -> Unit) {
    val json = db.kv().get(KEY_APP_STATE) ?: return
    val snap = try { JSONObject(json) } catch (_: JSONException) { return }
    // An edit for another day, a missing snapshot, unparsable JSON or a missing "state" all return
    // without writing.
    if (onlyDay != null && snap.optString("day") != onlyDay) return
    val st = snap.optJSONObject("state") ?: return
    edit(st)
    // Only the stored snapshot is rewritten; the history tables are not ingested again.
    db.kv().put(KvEntry(KEY_APP_STATE, snap.toString(), System.currentTimeMillis()))
  }

  fun history(kind: String, limit: Int): JSONArray {
    val dao = db().history()
    // limit is clamped to 1..1000.
    val n = limit.coerceIn(1, 1000)
    val out = JSONArray()
    // An unknown kind returns an empty array. Chats are all loaded and then cut to n.
    when (kind) {
      "days" -> dao.days(n).forEach { out.put(dayJson(it)) }
      "chats" -> dao.chats().take(n).forEach { out.put(JSONObject().put("id", it.id).put("title", it.title).put("at", it.updatedAt).put("messages", dao.messages(it.id).size)) }
      "meals" -> dao.meals(n).forEach { out.put(mealJson(it)) }
      "weights" -> dao.weights(n).forEach { out.put(JSONObject().put("id", it.id).put("date", it.date).put("kg", it.weightKg).put("source", it.source)) }
      "sessions" -> dao.sessions(n).forEach { out.put(JSONObject().put("id", it.id).put("date", it.date).put("focus", it.focus ?: JSONObject.NULL).put("source", it.source).put("note", it.note ?: JSONObject.NULL)) }
    }
    return out
  }

  fun summary(): JSONObject {
    val db = db()
    val dbFile = context.getDatabasePath(NAME)
    val profile = db.history().profile()
    return JSONObject()
      .put("encrypted", true).put("schemaVersion", 3).put("bytes", dbFile.length())
      .put("hasProfile", profile != null)
      .put("weights", db.history().weightCount()).put("days", db.history().dayCount())
      .put("sessions", db.history().sessionCount()).put("meals", db.history().mealCount())
      .put("chatMessages", db.history().messageCount()).put("storageKeys", db.kv().count())
      .put("favoriteExercises", db.exercises().favoriteCount())
      .put("workoutPlans", db.exercises().planCount())
      .put("workoutsCompleted", db.exercises().completedCount())
      .put("lastExportAt", setting(Settings.LAST_EXPORT_AT) ?: JSONObject.NULL)
  }

  /** The stored value, else the default for the key, else null. */
  fun setting(key: String): String? = db().settings().get(key) ?: Settings.DEFAULTS[key]

  fun putSetting(key: String, value: String) { db().settings().put(SettingRow(key, value)) }

  // -- workout details (exercise favorites / recents + custom plans) --------------------------------

  fun favoriteIds(): List<String> = db().exercises().favorites().map { it.exerciseId }
  fun isFavorite(id: String): Boolean = db().exercises().isFavorite(id) > 0

  fun setFavorite(id: String, on: Boolean): Boolean {
    val dao = db().exercises()
    // Returns the requested state, not whether a row changed.
    if (on) dao.addFavorite(ExerciseFavorite(id, System.currentTimeMillis())) else dao.removeFavorite(id)
    return on
  }

  /** Recents are capped at [RECENT_LIMIT]; older views are trimmed on every new one. */
  fun recordView(id: String) {
    val db = db()
    db.runInTransaction {
      db.exercises().putRecent(ExerciseRecent(id, System.currentTimeMillis()))
      // Trimming runs in the same transaction as the insert, so the cap holds after every view.
      db.exercises().trimRecents(RECENT_LIMIT)
    }
  }

  /**
   * limit is clamped to 1..RECENT_LIMIT.
   */
  fun recentIds(limit: Int): List<String> =
    db().exercises().recents(limit.coerceIn(1, RECENT_LIMIT)).map { it.exerciseId }

  data class NewItem(val exerciseId: String, val exerciseName: String, val sets: Int, val reps: String, val restSec: Int)

  /** Refuses an unknown source, a blank title or an item count outside 1..[MAX_WORKOUT_ITEMS]. */
  fun saveWorkout(title: String, source: String, goal: String?, items: List<NewItem>): Long {
    require(source in WORKOUT_SOURCES && items.size in 1..MAX_WORKOUT_ITEMS && title.isNotBlank())
    val db = db()
    /**
     * The lambda assigns the new plan id, so it is captured in a var and returned after the
     * transaction.
     */
    var id = 0L
    db.runInTransaction {
      id = db.exercises().addPlan(WorkoutPlanRow(0L, title.take(TITLE_MAX), source, goal?.take(GOAL_MAX), System.currentTimeMillis(), null, null))
      // The list position becomes the item's idx, starting at 0.
      db.exercises().putItems(items.mapIndexed { i, it -> toRow(it, id, i, 0) })
    }
    return id
  }

  /**
   * Sets are clamped to 1..10, rest to 0..600 s, and done sets to 0..sets. For example, sets 15
   * with done 12 becomes 10 and 10.
   */
  private fun toRow(item: NewItem, planId: Long, idx: Int, done: Int) =
    WorkoutItemRow(planId, idx, item.exerciseId, item.exerciseName.take(NAME_MAX),
      item.sets.coerceIn(1, 10), item.reps.take(REPS_MAX), item.restSec.coerceIn(0, 600), done.coerceIn(0, item.sets.coerceIn(1, 10)))

  fun workout(id: Long): JSONObject? =
    db().exercises().plan(id)?.let { planJson(it, db().exercises().items(id)) }

  fun workouts(limit: Int): JSONArray {
    val out = JSONArray()
    val dao = db().exercises()
    dao.plans(limit.coerceIn(1, 500)).forEach { out.put(planJson(it, dao.items(it.id))) }
    return out
  }

  /** An unknown `planId`/`idx` writes nothing and returns false. */
  fun setDoneSets(planId: Long, idx: Int, done: Int): Boolean {
    val dao = db().exercises()
    val item = dao.items(planId).find { it.idx == idx } ?: return false
    // Done sets are clamped to the item's own set count.
    dao.putItem(item.copy(doneSets = done.coerceIn(0, item.sets)))
    return true
  }

  /** A finished plan's items are frozen. */
  fun replaceItem(planId: Long, idx: Int, exerciseId: String, exerciseName: String): Boolean {
    val dao = db().exercises()
    val item = dao.items(planId).find { it.idx == idx } ?: return false
    // A completed plan refuses the edit only after the item has been found, so an unknown idx also
    // returns false.
    if (dao.plan(planId)?.completedAt != null) return false
    // A swapped exercise starts with no sets done.
    dao.putItem(item.copy(exerciseId = exerciseId, exerciseName = exerciseName.take(NAME_MAX), doneSets = 0))
    return true
  }

  /**
   * Logs a "plan" workout session for today and stamps the plan as completed. A plan that is already completed
   * is left alone, so a second call adds no session.
   */
  fun completeWorkout(planId: Long): JSONObject? {
    val db = db()
    db.runInTransaction {
      val dao = db.exercises()
      // This leaves only the transaction block. The call still returns workout(planId), which is
      // null for an unknown plan.
      val plan = dao.plan(planId) ?: return@runInTransaction
      if (plan.completedAt != null) return@runInTransaction
      val items = dao.items(planId)
      val done = items.sumOf { it.doneSets }
      val total = items.sumOf { it.sets }
      val now = System.currentTimeMillis()
      // The session is dated today, not the plan's date. The note reads, for example, "7 of 12
      // sets".
      val sessionId = db.history().addSession(WorkoutSession(0L, today(), plan.title.take(FOCUS_MAX), "plan", "$done of $total sets", now))
      dao.putPlan(plan.copy(completedAt = now, sessionId = sessionId))
    }
    // Read after the transaction has committed.
    return workout(planId)
  }

  fun deleteWorkout(planId: Long): Boolean = db().exercises().deletePlan(planId) > 0

  /** Clears favorites, recents and plans, plus the workout sessions that completed plans logged. */
  fun resetExerciseData() {
    val db = db()
    db.runInTransaction {
      val raw = db.openHelper.writableDatabase
      // Items are deleted before plans, and children before parents.
      listOf("workout_item", "workout_plan", "exercise_recent", "exercise_favorite").forEach { raw.execSQL("DELETE FROM `$it`") }
      // Only sessions logged by completed plans go; manual and app sessions stay.
      raw.execSQL("DELETE FROM `workout_session` WHERE `source` = 'plan'")
    }
  }

  private fun planJson(p: WorkoutPlanRow, items: List<WorkoutItemRow>) =
    JSONObject()
      .put("id", p.id).put("title", p.title).put("source", p.source)
      .put("goal", p.goal ?: JSONObject.NULL).put("createdAt", p.createdAt).put("completedAt", p.completedAt ?: JSONObject.NULL)
      .put("doneSets", items.sumOf { it.doneSets }).put("totalSets", items.sumOf { it.sets })
      .put("items", JSONArray().also { arr -> items.forEach {
        arr.put(JSONObject().put("idx", it.idx).put("exerciseId", it.exerciseId).put("name", it.exerciseName)
          .put("sets", it.sets).put("reps", it.reps).put("restSec", it.restSec).put("doneSets", it.doneSets))
      } })

  // -- export / import (normerex-export v1) ----------------------------------------------------------

  fun export(appVersion: String): JSONObject {
    val db = db()
    val out = JSONObject()
      .put("format", EXPORT_FORMAT).put("formatVersion", 1)
      .put("schemaVersion", 3).put("exportedAt", Instant.now().toString())
      .put("appVersion", appVersion)

    db.runInTransaction {
      db.history().profile()?.let {
        out.put("profile", JSONObject()
          .put("name", it.name ?: JSONObject.NULL).put("age", it.age ?: JSONObject.NULL).put("sex", it.sex ?: JSONObject.NULL)
          .put("heightCm", it.heightCm ?: JSONObject.NULL).put("weightKg", it.weightKg ?: JSONObject.NULL)
          .put("goal", it.goal ?: JSONObject.NULL).put("diet", it.diet ?: JSONObject.NULL)
          .put("waterTargetL", it.waterTargetL ?: JSONObject.NULL).put("stepsTarget", it.stepsTarget ?: JSONObject.NULL)
          .put("answers", JSONObject(it.json)))
      }
      // 100_000 serves as the limit for "all rows".
      out.put("weights", JSONArray().also { a -> db.history().weights(100_000).forEach {
        a.put(JSONObject().put("date", it.date).put("kg", it.weightKg).put("source", it.source).put("createdAt", it.createdAt))
      } })
      out.put("dailyLogs", JSONArray().also { a -> db.history().days(100_000).forEach { a.put(dayJson(it)) } })
      out.put("workoutSessions", JSONArray().also { a -> db.history().sessions(100_000).forEach {
        a.put(JSONObject().put("date", it.date).put("focus", it.focus ?: JSONObject.NULL).put("source", it.source)
          .put("note", it.note ?: JSONObject.NULL).put("completedAt", it.completedAt))
      } })
      out.put("meals", JSONArray().also { a -> db.history().meals(100_000).forEach { a.put(mealJson(it)) } })
      // Plans are keyed by kind, so a second plan of the same kind overwrites the first in the
      // export.
      out.put("plans", JSONObject().also { o -> db.history().plans().forEach { o.put(it.kind, JSONObject(it.json)) } })
      out.put("chats", JSONArray().also { a -> db.history().chats().forEach { c ->
        a.put(JSONObject().put("id", c.id).put("title", c.title).put("at", c.updatedAt).put("messages",
          JSONArray().also { ms -> db.history().messages(c.id).forEach { ms.put(JSONObject().put("role", it.role).put("text", it.text)) } }))
      } })
      val dx = db.exercises()
      out.put("exerciseFavorites", JSONArray().also { a -> dx.favorites().forEach { a.put(JSONObject().put("exerciseId", it.exerciseId).put("createdAt", it.createdAt)) } })
      out.put("exerciseRecents", JSONArray().also { a -> dx.recents(RECENT_LIMIT).forEach { a.put(JSONObject().put("exerciseId", it.exerciseId).put("viewedAt", it.viewedAt)) } })
      out.put("workoutPlans", JSONArray().also { a -> dx.plans(100_000).forEach { a.put(planJson(it, dx.items(it.id))) } })
      // setting() falls back to defaults, so unset keys export their default value.
      out.put("settings", JSONObject().also { o -> Settings.WRITABLE.keys.forEach { o.put(it, setting(it)) } })
      // Session credentials stay out of the export file.
      out.put("appStorage", JSONObject().also { o -> db.kv().all().filterNot { isCredentialKey(it.key) }.forEach { o.put(it.key, it.value) } })
    }
    return out
  }

  fun markExported() = putSetting(Settings.LAST_EXPORT_AT, Instant.now().toString())

  /**
   * Full replace, transactional. A non-export throws; missing arrays count as empty and invalid entries are
   * skipped. Credential keys are never restored.
   */
  fun import(doc: JSONObject): Int {
    // A document with another or no format throws IllegalArgumentException with this message.
    require(doc.optString("format") == EXPORT_FORMAT) { "not a Normerex export" }

    val storage = doc.optJSONObject("appStorage") ?: JSONObject()
    val now = System.currentTimeMillis()
    // Every section is decoded before the transaction, so malformed input throws or gets filtered
    // before clearAll deletes anything.
    val storageKeys = storage.keys().asSequence()
      .filterNot { isCredentialKey(it) }
      .map { KvEntry(it, storage.optString(it), now) }.toList()

    val weights = objs(doc.optJSONArray("weights")).mapNotNull {
      // NaN marks a missing or non-numeric weight, which skips the entry.
      val date = it.optString("date"); val kg = it.optDouble("kg", Double.NaN)
      if (!AppStateIngest.DATE.matches(date) || kg.isNaN()) null
      else WeightEntry(0L, date, kg, it.optString("source", "manual"), it.optLong("createdAt", now))
    }
    val days = objs(doc.optJSONArray("dailyLogs")).mapNotNull {
      val date = it.optString("date")
      // A missing waterGoalL reads as NaN and is stored as null.
      if (!AppStateIngest.DATE.matches(date)) null else DailyLog(
        date, it.optDouble("waterL", 0.0), it.optDouble("waterGoalL").takeIf { g -> !g.isNaN() },
        (it.optJSONObject("habits") ?: JSONObject()).toString(), it.optBoolean("workoutDone"), now,
      )
    }
    val sessions = objs(doc.optJSONArray("workoutSessions")).mapNotNull {
      val date = it.optString("date")
      if (!AppStateIngest.DATE.matches(date)) null else WorkoutSession(
        0L, date, optStringOrNull(it, "focus"), it.optString("source", "manual"),
        optStringOrNull(it, "note"), it.optLong("completedAt", now),
      )
    }
    val meals = objs(doc.optJSONArray("meals")).mapNotNull {
      val date = it.optString("date"); val desc = it.optString("description")
      // A null or absent calories field stays null, not 0.
      if (!AppStateIngest.DATE.matches(date) || desc.isBlank()) null
      else MealLog(0L, date, it.optString("meal"), desc,
        if (it.has("calories") && !it.isNull("calories")) it.optInt("calories") else null,
        it.optDouble("proteinG").takeIf { p -> !p.isNaN() }, it.optLong("createdAt", now))
    }
    val settings = doc.optJSONObject("settings") ?: JSONObject()
    val favorites = objs(doc.optJSONArray("exerciseFavorites")).mapNotNull {
      val id = it.optString("exerciseId").takeIf { k -> k.matches(EXERCISE_ID) } ?: return@mapNotNull null
      ExerciseFavorite(id, it.optLong("createdAt", now))
    }
    // Recents are capped at RECENT_LIMIT after invalid ids are filtered out.
    val recents = objs(doc.optJSONArray("exerciseRecents")).mapNotNull {
      val id = it.optString("exerciseId").takeIf { k -> k.matches(EXERCISE_ID) } ?: return@mapNotNull null
      ExerciseRecent(id, it.optLong("viewedAt", now))
    }.take(RECENT_LIMIT)
    // A plan with no valid items is dropped whole.
    val plans = objs(doc.optJSONArray("workoutPlans")).mapNotNull { p ->
      val source = p.optString("source").takeIf { it in WORKOUT_SOURCES } ?: return@mapNotNull null
      val title = p.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
      // Items with bad ids are dropped first, then the remainder is capped at MAX_WORKOUT_ITEMS.
      val items = objs(p.optJSONArray("items")).mapNotNull { i ->
        val id = i.optString("exerciseId").takeIf { k -> k.matches(EXERCISE_ID) } ?: return@mapNotNull null
        // Defaults are 3 sets, 60 s rest and the id as the name. The done count travels with each
        // item for toRow.
        NewItem(id, i.optString("name", id), i.optInt("sets", 3), i.optString("reps", ""), i.optInt("restSec", 60)) to i.optInt("doneSets", 0)
      }.take(MAX_WORKOUT_ITEMS)
      if (items.isEmpty()) return@mapNotNull null
      WorkoutPlanRow(0L, title.take(TITLE_MAX), source, optStringOrNull(p, "goal")?.take(GOAL_MAX),
        p.optLong("createdAt", now),
        if (p.has("completedAt") && !p.isNull("completedAt")) p.optLong("completedAt") else null, null) to items
    }

    val db = db()
    db.runInTransaction {
      // This is a full replace rather than a merge: every table is emptied first, and a throw
      // anywhere below rolls back the whole import.
      clearAll(db)
      db.kv().putAll(storageKeys)
      weights.forEach { db.history().putWeight(it) }
      days.forEach { db.history().putDay(it) }
      sessions.forEach { db.history().addSession(it) }
      meals.forEach { db.history().addMeal(it) }
      favorites.forEach { db.exercises().addFavorite(it) }
      recents.forEach { db.exercises().putRecent(it) }
      plans.forEach { (plan, items) ->
        val id = db.exercises().addPlan(plan)
        db.exercises().putItems(items.mapIndexed { idx, (it, done) -> toRow(it, id, idx, done) })
      }
      // A setting whose value is outside that key's allowed set is skipped.
      settings.let { s -> Settings.WRITABLE.forEach { (k, allowed) -> s.optString(k).takeIf { it in allowed }?.let { db.settings().put(SettingRow(k, it)) } } }
      // Imported data replaces everything, so the legacy import is considered done.
      db.settings().put(SettingRow(Settings.LEGACY_IMPORTED, "true"))
      // History is derived again from the restored app state and chats after the raw rows are in.
      // This can overwrite the snapshot day's weight, day log, "app" session and plans.
      db.kv().get(KEY_APP_STATE)?.let { ingestAppState(db, it) }
      ingestChats(db, db.kv().get(KEY_CHATS))
    }
    // The count covers storage keys, weights, days, sessions, meals, favorites and plans. Recents,
    // settings and chats are not counted.
    return storageKeys.size + weights.size + days.size + sessions.size + meals.size + favorites.size + plans.size
  }

  private fun clearAll(db: NormerexDatabase) {
    val raw = db.openHelper.writableDatabase
    // Full replace: every table is emptied, children before parents.
    listOf("workout_item", "workout_plan", "exercise_recent", "exercise_favorite",
      "chat_message", "chat", "plan_doc", "meal_log", "workout_session", "daily_log", "weight_entry",
      "profile", "setting", "kv_store").forEach { raw.execSQL("DELETE FROM `$it`") }
  }

  /** Closes and deletes the database, any kept copies, the key and the export directory. */
  fun wipe() {
    synchronized(lock) {
      // The database is closed before its file is deleted. The next db() opens a fresh one.
      dbRef?.close(); dbRef = null
      context.deleteDatabase(NAME)
      context.getDatabasePath(NAME).parentFile?.listFiles { f -> f.name.startsWith("$NAME.failed-") }?.forEach { it.delete() }
      DbKey.destroy(context)
      File(context.filesDir, BACKUP_DIR).deleteRecursively()
    }
  }

  fun close() = synchronized(lock) { dbRef?.close(); dbRef = null }

  /** Read-and-clear: a recovery notice is reported once. */
  fun takeRecoveryNotice(): String? {
    // An empty string means no notice. It is cleared by writing "" rather than by deleting the
    // row.
    val raw = db().settings().get(Settings.RECOVERY_NOTICE)?.takeIf { it.isNotEmpty() } ?: return null
    putSetting(Settings.RECOVERY_NOTICE, "")
    return raw
  }

  private fun dayJson(d: DailyLog) = JSONObject()
    .put("date", d.date).put("waterL", d.waterL).put("waterGoalL", d.waterGoalL ?: JSONObject.NULL)
    .put("habits", JSONObject(d.habitsJson)).put("workoutDone", d.workoutDone)

  private fun mealJson(m: MealLog) = JSONObject()
    .put("id", m.id).put("date", m.date).put("meal", m.meal).put("description", m.description)
    .put("calories", m.calories ?: JSONObject.NULL).put("proteinG", m.proteinG ?: JSONObject.NULL)
    .put("createdAt", m.createdAt)

  companion object {
    private const val NAME = "normerex.db"
    private const val KEY_APP_STATE = "__normerex.appState"
    private const val KEY_CHATS = "normerex.chats"
    const val EXPORT_FORMAT = "normerex-export"
    const val MAX_WORKOUT_ITEMS = 20
    const val BACKUP_DIR = "backup_export"
    // Exercise ids: 1 to 120 letters, digits, underscores or hyphens.
    private val EXERCISE_ID = Regex("^[0-9A-Za-z_-]{1,120}$")
    const val RECENT_LIMIT = 30
    private const val NAME_MAX = 200
    private const val REPS_MAX = 24
    private const val TITLE_MAX = 80
    private const val GOAL_MAX = 40
    private const val FOCUS_MAX = 60

    // Sources a workout plan may carry; shared by the save path and the import decoder.
    val WORKOUT_SOURCES = setOf("ai", "rule", "manual")

    @Volatile private var instance: LocalStore? = null
    private var libraryLoaded = false

    // The application context is held, never the caller's activity context.
    fun get(context: Context): LocalStore =
      instance ?: synchronized(this) { instance ?: LocalStore(context.applicationContext).also { instance = it } }

    @Synchronized
    private fun loadSqlCipher() {
      // Synchronized, so the native library is loaded at most once per process.
      if (!libraryLoaded) { System.loadLibrary("sqlcipher"); libraryLoaded = true }
    }

    /** The web app's key for a Supabase session token. Case-exact. */
    fun isCredentialKey(key: String): Boolean = key.startsWith("sb-") && key.endsWith("-auth-token")

    fun today(): String = LocalDate.now().toString()

    /** Integral values print without their ".0". */
    private fun formatNumber(v: Double): String = if (v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()

    /** A missing field and an explicit `null` both give null. */
    private fun optStringOrNull(obj: JSONObject, key: String): String? =
      if (obj.has(key) && !obj.isNull(key)) obj.optString(key) else null

    private fun objs(arr: JSONArray?): List<JSONObject> {
      if (arr == null) return emptyList()
      // Elements that are not JSON objects are skipped.
      return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }
  }
}
