package com.normerex.aicoach.exercise

import android.content.Context
import androidx.room.Room
import org.json.JSONArray
import org.json.JSONObject

/**
 * The catalog repository: seeds Room from the packaged JSON on first run (and
 * re-seeds only when {@code datasetVersion} bumps), then serves the bundled
 * alias map and the video manifest.
 *
 * Lifecycle: {@link State.Loading} until {@link ensureLoaded} succeeds,
 * {@link State.Failed} if the dataset is invalid or can't be loaded.
 */
class ExerciseCatalog private constructor(private val context: Context) {

    sealed class State {
        object Loading : State()
        data class Ready(
            val exercises: List<Exercise>,
            val byId: Map<String, Exercise>,
            val version: String,
            val source: JSONObject,
        ) : State()
        data class Failed(val reason: String) : State()
    }

    private val lock = Any()
    @Volatile private var dbRef: ExerciseCatalogDatabase? = null
    @Volatile private var state: State = State.Loading

    val videos: ExerciseVideoProvider by lazy {
        val json = try {
            context.assets.open(VIDEO_MANIFEST).bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
        // An unreadable or empty manifest falls back to NoExerciseVideos.
        ManifestVideoProvider(json).takeIf { it.size > 0 } ?: NoExerciseVideos
    }

    private val aliases: Map<String, String?> by lazy {
        val json = try {
            context.assets.open(ALIASES).bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
        ExerciseNames.parseAliases(json)
    }

    private fun db(): ExerciseCatalogDatabase = dbRef ?: synchronized(lock) {
        dbRef ?: Room
            .databaseBuilder(context, ExerciseCatalogDatabase::class.java, ExerciseCatalogDatabase.NAME)
            .fallbackToDestructiveMigration()
            .build()
            .also { dbRef = it }
    }

    /** Seed on first run; idempotent and cheap on every later call. */
    fun ensureLoaded(): State {
        (state as? State.Ready)?.let { return it }
        // Re-checked under the lock so concurrent callers load only once.
        return synchronized(lock) {
            (state as? State.Ready)?.let { return@synchronized it }
            // Failed is not cached as final; the next call retries the load, since only Ready
            // short-circuits.
            state = try {
                load()
            } catch (e: ExerciseDataset.InvalidDatasetException) {
                State.Failed("invalid_dataset")
            } catch (e: Exception) {
                State.Failed("load_failed")
            }
            state
        }
    }

    /** Non-blocking peek for hot paths. */
    fun current(): State = state

    private fun load(): State.Ready {
        val dao = db().catalog()
        // The version is compared WITHOUT parsing the whole file.
        val assetVersion = bundledVersion()
        val cachedVersion = dao.meta(META_VERSION)

        // Reseed when the bundled version differs or the table is empty, such as after a
        // destructive migration.
        if (cachedVersion != assetVersion || dao.count() == 0) {
            val parsed = ExerciseDataset.parse(readAsset())
            // Clear, insert and meta writes commit together, so a crash mid-seed cannot leave rows
            // without a matching version.
            db().runInTransaction {
                dao.clear()
                dao.insertAll(parsed.exercises.map {
                    ExerciseRow(it.id, it.name, it.toJson().toString())
                })
                dao.putMeta(CatalogMeta(META_SOURCE, parsed.source.toString()))
                dao.putMeta(CatalogMeta("seeded_at", System.currentTimeMillis().toString()))
                dao.putMeta(CatalogMeta(META_VERSION, parsed.version))
            }
        }

        val rows = dao.all()
        val list = rows.mapNotNull { row ->
            try {
                ExerciseDataset.record(JSONObject(row.json))
            } catch (e: Exception) {
                null // one bad row must not sink the catalog
            }
        }
        // Reached when every row failed to parse, which is reported as load_failed.
        if (list.isEmpty()) throw IllegalStateException("empty catalog")
        // A missing or malformed source entry degrades to an empty object rather than failing the
        // load.
        val source = try {
            JSONObject(dao.meta(META_SOURCE) ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        return State.Ready(
            exercises = list,
            byId = list.associateBy { it.id },
            version = dao.meta(META_VERSION) ?: "",
            source = source,
        )
    }

    /** Reads `datasetVersion` without holding the whole dataset document. */
    private fun bundledVersion(): String {
        // Only one read of up to 4096 chars is made, so datasetVersion must appear near the top of
        // the file or loading fails as invalid_dataset.
        val head = context.assets.open(DATASET).bufferedReader().use { reader ->
            val buf = CharArray(4096)
            val n = reader.read(buf)
            // read returns -1 on an empty asset; clamping to zero yields an empty head, which then
            // fails the regex.
            String(buf, 0, maxOf(n, 0))
        }
        return Regex("\"datasetVersion\"\\s*:\\s*\"([^\"]+)\"")
            .find(head)?.groupValues?.get(1)
            ?: throw ExerciseDataset.InvalidDatasetException("no datasetVersion")
    }

    private fun readAsset(): String =
        context.assets.open(DATASET).bufferedReader().use { it.readText() }

    /**
     * Resolve an AI/user-supplied name. Null when there is no catalog or no
     * match.
     */
    fun findByName(name: String): Exercise? {
        // Never triggers a load, so this returns null until ensureLoaded has produced Ready.
        val ready = current() as? State.Ready ?: return null
        return ExerciseNames.find(ready.exercises, ready.byId, aliases, name)
    }

    /** Test seam: close the database and reset the state to Loading. */
    fun closeForTest() {
        // Shares the lock with ensureLoaded so a reset cannot interleave with a load.
        synchronized(lock) {
            dbRef?.close()
            dbRef = null
            state = State.Loading
        }
    }

    fun statusJson(): JSONObject {
        // Read the volatile once so every branch sees the same snapshot.
        val s = state
        val out = JSONObject()
        when (s) {
            is State.Loading -> out.put("state", "loading")
            is State.Failed -> out.put("state", "error").put("error", s.reason)
            is State.Ready -> out.put("state", "ready")
                .put("count", s.exercises.size)
                .put("version", s.version)
                .put("source", s.source)
        }
        return out
    }

    companion object {
        private const val META_VERSION = "dataset_version"
        private const val META_SOURCE = "source"

        const val DATASET = "exercises/exercises.json"
        const val ALIASES = "exercises/aliases.json"
        const val VIDEO_MANIFEST = "exercises/videos.json"

        @Volatile private var instance: ExerciseCatalog? = null

        fun get(context: Context): ExerciseCatalog = instance ?: synchronized(this) {
            // The application context is kept so the singleton does not hold an Activity.
            instance ?: ExerciseCatalog(context.applicationContext).also { instance = it }
        }

        /** JSON array of exercise summaries. */
        fun list(items: List<Exercise>): JSONArray {
            val arr = JSONArray()
            items.forEach { arr.put(it.summaryJson()) }
            return arr
        }
    }
}
