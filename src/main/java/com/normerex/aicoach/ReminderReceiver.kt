/*
 * Posts reminder notifications and schedules the daily alarms that trigger them. schedule first
 * cancels every alarm in request-code slots 0 to 19. It then sets one repeating RTC_WAKEUP alarm
 * per valid plan entry in slot i, with the title and body carried as extras. When an alarm fires,
 * onReceive reads those extras back and calls post, which the bridge also calls directly for
 * immediate notifications. Each post takes the next id from a process-wide counter, so
 * notifications stack instead of replacing one another.
 */
package com.normerex.aicoach

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException

/**
 * Posts a reminder that AlarmManager fires. [schedule] turns the page's reminder plan, a JSON array of
 * `{"time": "HH:MM", "title": "…", "body": "…"}`, into one daily alarm per reminder.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras become empty strings, not nulls.
        post(context, intent.getStringExtra(EXTRA_TITLE).orEmpty(), intent.getStringExtra(EXTRA_BODY).orEmpty())
    }

    companion object {
        private const val CHANNEL = "normerex"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"
        /** Alarms beyond this many reminders are not scheduled. */
        const val MAX_REMINDERS = 20
        /**
         * Starts at 1 in each process and gives every post its own notification id.
         */
        private val nextId = AtomicInteger(1)

        /** One notification on the app's channel, right now. */
        fun post(context: Context, title: String, body: String) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created again on every post; when the id already exists the system
            // keeps the existing channel.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT),
            )
            nm.notify(
                nextId.getAndIncrement(),
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(title).setContentText(body).setAutoCancel(true)
                    .build(),
            )
        }

        /** Replaces the scheduled reminders with [planJson]'s; an empty or unreadable plan cancels them all. */
        fun schedule(context: Context, planJson: String) {
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            for (i in 0 until MAX_REMINDERS) {
                // FLAG_NO_CREATE returns null for an empty slot, so only existing alarms are
                // cancelled. Both the alarm and its PendingIntent are cancelled.
                pending(context, i, null, PendingIntent.FLAG_NO_CREATE)?.let { alarms.cancel(it); it.cancel() }
            }
            // An unreadable plan returns here after the cancel loop, which leaves no reminders at
            // all.
            val plan = try { JSONArray(planJson) } catch (_: JSONException) { return }
            // A plan with 25 entries schedules slots 0 to 19 and drops the rest.
            for (i in 0 until minOf(plan.length(), MAX_REMINDERS)) {
                // A skipped entry still uses up its slot: if entry 1 is not an object, slot 1
                // stays empty and entry 2 goes into slot 2.
                val r = plan.optJSONObject(i) ?: continue
                // "08:00" parses. "8:00", or a missing time (optString gives ""), throws
                // DateTimeParseException, and the entry is skipped.
                val time = try { LocalTime.parse(r.optString("time")) } catch (_: RuntimeException) { continue }
                val intent = Intent(context, ReminderReceiver::class.java)
                    .putExtra(EXTRA_TITLE, r.optString("title")).putExtra(EXTRA_BODY, r.optString("body"))
                // FLAG_UPDATE_CURRENT puts the new title and body into a reused slot. Without
                // FLAG_NO_CREATE getBroadcast always returns a PendingIntent, so !! holds.
                alarms.setRepeating(
                    AlarmManager.RTC_WAKEUP, nextTime(time), AlarmManager.INTERVAL_DAY,
                    pending(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT)!!,
                )
            }
        }

        /**
         * The slot is the request code. PendingIntent matching ignores extras, so the bare intent
         * used when cancelling finds the alarm scheduled with extras in the same slot.
         */
        private fun pending(context: Context, slot: Int, intent: Intent?, flag: Int): PendingIntent? =
            PendingIntent.getBroadcast(
                context, slot, intent ?: Intent(context, ReminderReceiver::class.java),
                flag or PendingIntent.FLAG_IMMUTABLE,
            )

        /** The next moment at [time] today or tomorrow, in epoch milliseconds. */
        private fun nextTime(time: LocalTime): Long {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone).atTime(time).atZone(zone)
            // Asked for 08:00 at 09:15, today's moment has passed, so the alarm goes to tomorrow
            // at 08:00. A time equal to now also moves to tomorrow.
            val next = if (today.toInstant().toEpochMilli() > System.currentTimeMillis()) today else today.plusDays(1)
            return next.toInstant().toEpochMilli()
        }
    }
}
