package com.normerex.aicoach.net

import com.normerex.aicoach.NormerexBridge
import com.normerex.aicoach.Page
import com.normerex.aicoach.data.LocalStore
import com.normerex.aicoach.exercise.ExerciseCatalog
import com.normerex.aicoach.forgetStore
import com.normerex.aicoach.offMain
import com.normerex.stubs.SupabaseStandIn
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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

/** Jobs 12 and 13 (and the catalogue half of 14 and 18) against the Supabase stand-in, and their rules. */
@RunWith(RobolectricTestRunner::class)
class SupabaseJobsTest {
    private val page = Page.start()
    private val bridge = page.bridge
    private val app = RuntimeEnvironment.getApplication()
    private val base = "https://localhost:${SupabaseStandIn.PORT}"

    @After fun tearDown() = forgetStore()

    private fun names(o: JSONObject) = o.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test fun refreshKeepsTheValidPublishedRowsAndTheCacheServesThem() {
        bridge.refreshVideoCatalog(1, true)
        val fetched = page.awaitResolve(1)
        assertTrue(fetched.getBoolean("fromNetwork"))
        // Only three rows survive parsing, and they come back sorted by name.
        assertEquals(listOf("Bird Dog", "Dead Bug", "Goblet Squat"), names(fetched))
        assertEquals(names(fetched), names(JSONObject(bridge.videoCatalog())))
        // An unforced refresh right after a fetch is served from the cache, with no error key.
        bridge.refreshVideoCatalog(2, false)
        val cached = page.awaitResolve(2)
        assertFalse(cached.getBoolean("fromNetwork"))
        assertFalse(cached.has("error"))
    }

    @Test fun catalogueVideoReachesExerciseDetailAndThePlayer() {
        bridge.exerciseLoad(1)
        page.awaitResolve(1)
        bridge.refreshVideoCatalog(2, true)
        page.awaitResolve(2)
        val video = JSONObject(offMain { bridge.exerciseDetail("Goblet_Squat") }).getJSONObject("video")
        // A catalogue row becomes the detail's video once the library and the catalogue are both
        // loaded, using the public storage path under base.
        assertEquals("$base/storage/v1/object/public/exercise-media/legs/goblet-squat.mp4", video.getString("url"))
        assertEquals("opened", bridge.playVideo(video.getString("url"), "Goblet Squat"))
    }

    @Test fun coachAnswersWithConsentRefusesWithoutItAndIsBusyWhileInFlight() {
        offMain {
            // The second request is made while the first is still in flight, so it must be refused
            // as busy and resolve before the first.
            bridge.coachRequest(1, """{"messages":[{"role":"user","content":"Plan my week"}]}""", true)
            bridge.coachRequest(2, "{}", true)
        }
        assertEquals("busy", page.awaitResolve(2).getString("error"))
        val answer = page.awaitResolve(1)
        assertEquals(200, answer.getInt("status"))
        assertEquals("Stand-in coach heard: Plan my week", JSONObject(answer.getString("text")).getString("reply"))
        // Setting ai_consent to "never" refuses the request even when its boolean argument is
        // true.
        offMain { bridge.setSetting("ai_consent", "never") }
        bridge.coachRequest(3, "{}", true)
        assertEquals("no_consent", page.awaitResolve(3).getString("error"))
    }

    /**
     * Kotlin delegation forwards every Host call to the activity except the two overrides.
     */
    private fun bridgeWith(url: String, online: Boolean = true) = NormerexBridge(
        object : NormerexBridge.Host by page.activity {
            override fun coachUrl() = url
            override fun isOnline() = online
        },
        LocalStore.get(app), ExerciseCatalog.get(app),
    )

    @Test fun coachErrorsComeInTheirOrderAndTheSessionTokenIsTheBearer() {
        val coach = "$base/functions/v1/coach"
        // The checks run in a fixed order: an empty URL is not_configured before consent is
        // checked; a false argument is no_consent before online state is checked.
        bridgeWith("").coachRequest(1, "{}", false)
        assertEquals("not_configured", page.awaitResolve(1).getString("error"))
        bridgeWith(coach, online = false).coachRequest(2, "{}", false)
        assertEquals("no_consent", page.awaitResolve(2).getString("error"))
        // Being offline is reported before the URL is vetted, and only when online is the
        // plain-http URL refused as bad_url.
        bridgeWith("http://localhost/coach", online = false).coachRequest(3, "{}", true)
        assertEquals("offline", page.awaitResolve(3).getString("error"))
        bridgeWith("http://localhost/coach").coachRequest(4, "{}", true)
        assertEquals("bad_url", page.awaitResolve(4).getString("error"))
        // expires_at is in seconds, one hour ahead, so the stored session is still valid when
        // sent.
        val expires = System.currentTimeMillis() / 1000 + 3600
        offMain { bridge.storageSet("sb-proj-auth-token", """{"currentSession":{"access_token":"user-token","expires_at":$expires}}""") }
        bridge.coachRequest(5, "{}", true)
        assertEquals(200, page.awaitResolve(5).getInt("status"))
        assertEquals("Bearer user-token", SupabaseStandIn.lastAuthorization)
    }

    @Test fun accessTokenHonoursTheExpiryMarginAndFallsBackToTheAnonKey() {
        val session = { at: Long -> """{"access_token":"t","expires_at":$at}""" }
        // With now at 1000, expiry 1030 is refused and 1031 accepted, so a token counts as expired
        // within 30 seconds of its expiry.
        assertNull(CoachClient.accessToken(session(1030), 1000))
        assertEquals("t", CoachClient.accessToken(session(1031), 1000))
        // A session without expires_at is accepted; unparseable JSON gives null.
        assertEquals("t", CoachClient.accessToken("""{"access_token":"t"}""", 1000))
        assertNull(CoachClient.accessToken("{oops", 1000))
        // For an expired session both apikey and the bearer fall back to the anon key.
        assertEquals(mapOf("apikey" to "anon", "Authorization" to "Bearer anon"), CoachClient.authHeaders("anon", session(10), 1000))
    }

    @Test fun coachBodyIsCappedAt64KiBOfUtf8() {
        val url = "$base/functions/v1/coach"
        val headers = mapOf("Authorization" to "Bearer x")
        // 32,769 copies of "é" take 65,538 UTF-8 bytes, over the 65,536 cap, and are refused
        // locally with 413; 32,768 copies fit exactly, so the request is sent and the status comes
        // from the server.
        assertEquals(CoachClient.Result(413, "", "request too large"), CoachClient.post(url, "é".repeat(32_769), headers))
        assertEquals(400, CoachClient.post(url, "é".repeat(32_768), headers).status)
    }

    /**
     * Fake clock in milliseconds, read through the client's trailing lambda.
     */
    private var now = 1_000_000_000L
    private fun client(url: String = base, key: String = "local-anon-key") =
        CatalogClient(File(app.cacheDir, "catalog-${url.length}-$key.json"), url, key, setOf("localhost"), false) { now }

    /**
     * refresh answers through a callback; the queue hands the answer back to the test thread,
     * waiting up to 20 seconds.
     */
    private fun CatalogClient.await(force: Boolean, online: Boolean = true): JSONObject {
        val answers = LinkedBlockingQueue<JSONObject>()
        refresh(force, online) { answers.put(it) }
        return answers.poll(20, TimeUnit.SECONDS)!!
    }

    @Test fun refreshHonoursFreshnessTheRetryWindowOfflineAnd304() {
        val c = client()
        val requests = SupabaseStandIn.catalogRequests.get()
        assertTrue(c.await(false).getBoolean("fromNetwork"))
        now += 30_000
        // A forced refresh 30 seconds after a fetch is inside the retry window and is served from
        // the cache.
        assertFalse("forced inside the retry window", c.await(true).getBoolean("fromNetwork"))
        now += 3_600_000
        assertFalse("unforced inside the TTL", c.await(false).getBoolean("fromNetwork"))
        assertEquals(requests + 1, SupabaseStandIn.catalogRequests.get())
        // Well outside the retry window, a forced refresh goes to the network again, still gets
        // the three items and moves fetchedAt to the current clock.
        val revalidated = c.await(true)
        assertTrue(revalidated.getBoolean("fromNetwork"))
        assertEquals(3, revalidated.getJSONArray("items").length())
        assertEquals(now, revalidated.getLong("fetchedAt"))
        now += CatalogClient.TTL_MS
        // After the TTL has passed, an offline refresh reports "offline" but still returns the
        // cached items.
        val offline = c.await(false, online = false)
        assertEquals("offline", offline.getString("error"))
        assertEquals(3, offline.getJSONArray("items").length())
    }

    @Test fun refreshReportsAMissingCatalogAFailedAuthAndAnUnconfiguredUrl() {
        val missing = client("$base/missing").await(true)
        assertEquals("no_catalog", missing.getString("error"))
        // A missing catalogue still counts as a network answer, and an empty key gets http_401.
        assertTrue(missing.getBoolean("fromNetwork"))
        assertEquals("http_401", client(key = "").await(true).getString("error"))
        // A plain-http URL counts as not configured rather than failing later.
        assertEquals("not_configured", client("http://localhost:54321").await(true).getString("error"))
    }

    @Test fun concurrentRefreshesShareOneFetch() {
        val c = client()
        val requests = SupabaseStandIn.catalogRequests.get()
        val answers = LinkedBlockingQueue<JSONObject>()
        c.refresh(true, true) { answers.put(it) }
        c.refresh(true, true) { answers.put(it) }
        val first = answers.poll(20, TimeUnit.SECONDS)
        assertTrue(first === answers.poll(20, TimeUnit.SECONDS))
        assertEquals(requests + 1, SupabaseStandIn.catalogRequests.get())
    }

    @Test fun parseRowsKeepsOnlyUsableRows() {
        val hosts = setOf("localhost", "cdn.example")
        val rows = JSONArray("""[
            {"id":"a","exercise_id":"Squat_1","name":"Squat","muscle_group":"Legs","video_path":"/legs/squat.mp4","video_url":"https://cdn.example/other.mp4"},
            {"id":"b","exercise_id":"bad id","name":"Row","muscle_group":"Back","video_url":"https://cdn.example/row.mp4"},
            {"id":"c","name":"R","muscle_group":"Back","video_url":"https://cdn.example/r.mp4"},
            {"id":"d","name":"Neck Roll","muscle_group":"Neck","video_url":"https://cdn.example/n.mp4"},
            {"id":"e","name":"Escape","muscle_group":"Core","video_path":"../x.mp4"},
            {"id":"f","name":"Plain","muscle_group":"Core","video_url":"http://localhost/p.mp4"},
            {"id":"g","name":"Fixture","muscle_group":"Core","video_url":"http://127.0.0.1/f.mp4"}]""").toString()
        // The last flag is false here; a video_path takes precedence over video_url and is joined
        // to the public storage path, with no doubled slash from the trailing slash on base.
        val out = MediaPolicy.parseRows(rows, "$base/", hosts, false)
        assertEquals(2, out.length())
        assertEquals("$base/storage/v1/object/public/exercise-media/legs/squat.mp4", out.getJSONObject(0).getString("video"))
        assertEquals("Squat_1", out.getJSONObject(0).getString("exerciseId"))
        assertEquals("a", out.getJSONObject(0).getString("id"))
        // The second kept row carries no exerciseId.
        assertTrue(out.getJSONObject(1).isNull("exerciseId"))
        // With the last flag true, two more rows are kept; input that is not an array gives an
        // empty result.
        assertEquals(4, MediaPolicy.parseRows(rows, base, hosts, true).length())
        assertEquals(0, MediaPolicy.parseRows("{}", base, hosts, true).length())
    }

    @Test fun findVideoMatchesTheIdBeforeAName() {
        val c = client()
        // The cache file is written by hand so findVideo can be tested with no fetch.
        File(app.cacheDir, "catalog-${base.length}-local-anon-key.json").writeText(JSONObject().put("fetchedAt", 1).put("items", JSONArray(
            """[{"name":"Squat","aliases":["Air Squat"],"video":"https://h/1.mp4"},{"exerciseId":"sq","name":"Other","video":"https://h/2.mp4","trainer":"Mia"}]""",
        )).toString())
        // An exerciseId match on the second row wins over the first row's name match.
        assertEquals("https://h/2.mp4", c.findVideo("sq", "Squat")?.url)
        // Aliases are normalised, so "air-squat" finds "Air Squat"; with no id or name match the
        // result is null.
        assertEquals("https://h/1.mp4", c.findVideo("", "air-squat")?.url)
        assertNull(c.findVideo("zz", "Lunge"))
    }
}
