/*
 * Arms and cancels a single inexact wall-clock alarm that broadcasts ACTION_REFRESH to
 * RefreshReceiver. Every call builds an equal PendingIntent (same request code, component and
 * action), so a new schedule replaces the earlier alarm and cancel removes it.
 */
package sk.galvira.agenda.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

object AlarmScheduler {

    private const val REQUEST_CODE = 1001
    private const val TAG = "AgendaWidget"

    /** Window within which the system may deliver the alarm, letting it batch with other wakeups. */
    private const val WINDOW_MS = 10 * 60_000L

    /** Added to the trigger time so the alarm fires just after the boundary. */
    private const val SLACK_MS = 2_000L

    /** Minimum delay from now, so a trigger already in the past doesn't fire (and re-arm) immediately. */
    private const val MIN_DELAY_MS = 20_000L

    fun schedule(context: Context, triggerAtMillis: Long) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        // Worked example: for a trigger 5s in the past, max(now-3s, now+20s) gives now+20s; for a
        // trigger 1h ahead, it gives now+1h+2s. Delivery can then fall anywhere in the following
        // 10 minutes.
        val windowStart = maxOf(triggerAtMillis + SLACK_MS, now + MIN_DELAY_MS)
        try {
            // RTC does not wake the device, so an alarm that comes due during sleep is delivered
            // at the next wakeup. Failures are only logged, so the caller carries on with no alarm
            // armed.
            am.setWindow(AlarmManager.RTC, windowStart, WINDOW_MS, pendingIntent(context))
        } catch (e: Exception) {
            Log.w(TAG, "setWindow failed", e)
        }
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(pendingIntent(context))
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, RefreshReceiver::class.java).setAction(ACTION_REFRESH)
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, so schedule and cancel act on the
        // same alarm.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    const val ACTION_REFRESH = "sk.galvira.agenda.ACTION_BOUNDARY_REFRESH"
}
