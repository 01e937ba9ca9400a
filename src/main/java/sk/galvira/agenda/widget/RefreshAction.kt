package sk.galvira.agenda.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.feeds.FeedRepository

/**
 * Tap on the refresh button. The widget redraws immediately into a busy state and only
 * resets the timer once the feeds have been downloaded. A slow or failing download leaves
 * the timer where it was. Failures are caught and logged instead of being thrown.
 */
class RefreshAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        DiagLog.log(context, "refresh button tapped")
        try {
            // 1) The button immediately goes into busy mode.
            updateAppWidgetState(context, glanceId) {
                it[WidgetKeys.REFRESHING] = true
                it[WidgetKeys.TOKEN] = System.currentTimeMillis()
            }
            WidgetUpdater.update(context, glanceId, "button")

            // 2) Feed download with a bounded time.
            //    true = downloaded and reset. false/null = timed out or nothing changed -> timer stays.
            val started = System.currentTimeMillis()
            val ok = withTimeoutOrNull(FEEDS_TIMEOUT_MS) {
                FeedRepository.syncAll(context, force = true, reason = "button")
            } == true

            // 3) Minimum spin time, so the button isn't ready before the spinner could be seen.
            val remaining = MIN_BUSY_MS - (System.currentTimeMillis() - started)
            // Example: a 200 ms download gives a 500 ms delay. At 700 ms or more, remaining is
            // zero or negative and there is no wait.
            if (remaining > 0) delay(remaining)

            // 4) Exit busy mode; once the download succeeded, move the timer.
            updateAppWidgetState(context, glanceId) {
                // Busy mode ends whether or not the download succeeded, so a timeout still returns
                // the button to ready.
                it[WidgetKeys.REFRESHING] = false
                if (ok) it[WidgetKeys.TOKEN] = System.currentTimeMillis()
            }
            if (ok) WidgetUpdater.refreshAll(context, "feeds")
            // Runs even when ok is false, so this widget always redraws out of busy mode once step
            // 4 is reached.
            WidgetUpdater.update(context, glanceId, "button-done")
        } catch (e: Exception) {
            DiagLog.log(context, "refresh button failed", e)
        }
    }

    companion object {
        /**
         * Upper bound on the busy state: after 45 s withTimeoutOrNull cancels the sync and the
         * timer stays.
         */
        const val FEEDS_TIMEOUT_MS = 45_000L
        const val MIN_BUSY_MS = 700L          // makes the spinner visible at least briefly
    }
}
