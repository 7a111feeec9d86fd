package com.normerex.aicoach.data

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser for the `normerex.appState` document and the `normerex.chats` array.
 * Reads a fixed set of named fields, never a recursive blob walk.
 */
object AppStateIngest {

    const val APP_STATE_KEY = "__normerex.appState"
    const val CHATS_KEY = "normerex.chats"

    data class Snapshot(
        val day: String,
        val profile: ProfileRow?,
        val weightKg: Double?,
        val daily: DailyLog?,
        val workoutDone: Boolean,
        val focusToday: String?,
        val plans: List<PlanDoc>,
    )

    /** Plan sections and the state keys grouped into each, in a fixed order. */
    private val PLAN_KEYS = linkedMapOf(
        "workout_split" to listOf("plan", "exSwaps"),
        "schedule" to listOf("schedule", "reminders"),
        "diet" to listOf("dietPref", "dinnerSwap"),
        "supplements" to listOf("suppList", "suppInfo", "supps"),
        "coach_prefs" to listOf("aiPrefs"),
        "habits_targets" to listOf("habits"),
    )

    /**
     * Parse the `normerex.appState` document. Returns null only if the doc isn't
     * valid JSON or has no usable day.
     */
    fun parseSnapshot(json: String, now: Long): Snapshot? {
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            return null
        }
        /**
         * The whole string must have the yyyy-MM-dd shape, or the snapshot is rejected.
         */
        val day = root.optString("day").takeIf { DATE.matches(it) } ?: return null
        val state = root.optJSONObject("state") ?: JSONObject()
        val ob = state.optJSONObject("ob")

        /**
         * A weight outside 20..400 becomes null, and that null is used for both the profile and
         * the snapshot.
         */
        val weight = ob?.let { number(it.opt("weight")) }?.takeIf { it in 20.0..400.0 }
        /**
         * Water is not range-checked. It becomes the water goal on both the profile and the daily
         * log.
         */
        val water = ob?.let { number(it.opt("water")) }

        val profile = ob?.let {
            ProfileRow(
                name = it.optString("name").trim().ifEmpty { null },
                age = number(it.opt("age"))?.toInt()?.takeIf { a -> a in 5..120 },
                sex = it.optString("sex").takeIf { s -> s.isNotEmpty() },
                heightCm = number(it.opt("height"))?.takeIf { h -> h in 50.0..260.0 },
                weightKg = weight,
                goal = it.optString("goal").takeIf { s -> s.isNotEmpty() },
                diet = it.optString("diet").takeIf { s -> s.isNotEmpty() },
                waterTargetL = water,
                stepsTarget = number(it.opt("steps"))?.toInt(),
                json = it.toString(),
                updatedAt = now,
            )
        }

        val workoutLogged = state.optBoolean("workoutLogged", false)
        /**
         * A DailyLog exists only if state has "water" or "habits". Glasses are clamped to 0..30,
         * so "45 glasses" becomes 30.0.
         */
        val daily = if (!state.has("water") && !state.has("habits")) null else DailyLog(
            date = day,
            waterL = (number(state.opt("water")) ?: 0.0).coerceIn(0.0, 30.0),
            waterGoalL = water,
            habitsJson = (state.optJSONObject("habits") ?: JSONObject()).toString(),
            workoutDone = workoutLogged,
            updatedAt = now,
        )

        /**
         * A section gets a PlanDoc only if at least one of its keys is present and not JSON null.
         * Sections keep the PLAN_KEYS order.
         */
        val plans = PLAN_KEYS.mapNotNull { (section, keys) ->
            val part = JSONObject().apply {
                for (k in keys) if (state.has(k) && !state.isNull(k)) put(k, state.get(k))
            }
            if (part.length() == 0) null else PlanDoc(section, part.toString(), now)
        }

        /**
         * The weekday key, such as "Mon", selects today's entry from the state's plan object.
         */
        val focusToday = state.optJSONObject("plan")?.optString(weekdayKey(day))
            ?.takeIf { it.isNotEmpty() }

        return Snapshot(day, profile, weight, daily, workoutLogged, focusToday, plans)
    }

    /**
     * Parse the `normerex.chats` array. A duplicate chat id keeps its first occurrence;
     * messages without text are dropped and the rest keep their array order as `idx`.
     * Any role other than "user" becomes "coach".
     * Returns (chats, messages).
     */
    fun parseChats(json: String?): Pair<List<ChatRow>, List<ChatMessageRow>> {
        if (json.isNullOrBlank()) return emptyList<ChatRow>() to emptyList()
        val arr = try {
            JSONArray(json)
        } catch (e: JSONException) {
            return emptyList<ChatRow>() to emptyList()
        }
        val chats = mutableListOf<ChatRow>()
        val messages = mutableListOf<ChatMessageRow>()
        val seen = hashSetOf<String>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            val id = c.optString("id").takeIf { it.isNotEmpty() } ?: continue
            if (!seen.add(id)) continue // first occurrence wins
            chats += ChatRow(id, c.optString("title", "Chat"), c.optLong("at", 0L))
            // A chat with no messages array is still kept.
            val msgs = c.optJSONArray("messages") ?: continue
            // idx counts only messages that are kept. For texts ["a", "", "b"], "a" gets 0 and "b"
            // gets 1, so indices stay contiguous.
            var idx = 0
            for (j in 0 until msgs.length()) {
                val m = msgs.optJSONObject(j) ?: continue
                val text = m.optString("text").takeIf { it.isNotEmpty() } ?: continue
                messages += ChatMessageRow(id, idx++, if (m.optString("role") == "user") "user" else "coach", text)
            }
        }
        return chats to messages
    }

    /**
     * A bare finite number, or the first number found inside a string with commas
     * removed (handles "81.4 kg", "1,890").
     */
    fun number(v: Any?): Double? = when (v) {
        is Number -> v.toDouble().takeIf { it.isFinite() }
        is String -> NUM.find(v.replace(",", ""))?.value?.toDoubleOrNull()
        else -> null
    }

    val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
    /**
     * Has no exponent form, so "1e3" yields 1.0.
     */
    private val NUM = Regex("""-?\d+(\.\d+)?""")

    /** "yyyy-MM-dd" → "Mon".."Sun". Index = java.time DayOfWeek.value()-1. */
    fun weekdayKey(day: String): String {
        // Callers pass a day already matched by DATE, so the split yields three numeric parts.
        val (y, m, d) = day.split("-").map { it.toInt() }
        val dow = LocalDate.of(y, m, d).dayOfWeek.value // 1=Mon..7=Sun
        return listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[dow - 1]
    }
}
