package sk.galvira.agenda.widget

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sk.galvira.agenda.diag.DiagLog

/**
 * Pushes a redraw to every agenda-widget instance and republishes the
 * layout token.
 *
 * It calls AgendaWidget.update() directly for each instance rather than
 * Glance's updateAll(). If an instance's session is stuck, its session work
 * is cancelled and the update is retried once.
 */
object WidgetUpdater {

    private const val SESSION_CLOSE_MS = 300L

    private const val TAG = "AgendaWidget"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Fire-and-forget update; safe to call from the main thread (alarm receiver). */
    fun refreshAllAsync(context: Context, reason: String) {
        // Only the application context is captured, since the coroutine can outlive the caller's
        // context.
        val app = context.applicationContext
        scope.launch { refreshAll(app, reason) }
    }

    suspend fun refreshAll(context: Context, reason: String) {
        val app = context.applicationContext
        try {
            val manager = GlanceAppWidgetManager(app)
            val ids = manager.getGlanceIds(AgendaWidget::class.java)
            DiagLog.log(app, "refresh '$reason': ${ids.size} widget(s)")
            if (ids.isEmpty()) return
            // Bump the layout token (in each instance's own state) before redrawing it.
            val token = System.currentTimeMillis()
            for (id in ids) {
                updateAppWidgetState(app, id) { it[WidgetKeys.TOKEN] = token }
                try {
                    update(app, id, reason)
                } catch (e: Exception) {
                    // update() has logged it; the remaining instances still get their token and redraw.
                    Log.w(TAG, "refresh of $id failed", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "refreshAll failed", e)
            DiagLog.log(app, "refresh '$reason' failed", e)
        }
    }

    suspend fun update(context: Context, id: GlanceId, reason: String) {
        val app = context.applicationContext
        // If the lookup fails, -1 is used in the logs and in the work name below.
        val widgetId = runCatching { GlanceAppWidgetManager(app).getAppWidgetId(id) }.getOrDefault(-1)
        // Log each instance's session state before updating it.
        DiagLog.log(app, "  update '$reason' ${DiagLog.sessionState(app, widgetId)}")
        try {
            AgendaWidget().update(app, id)
            return
        } catch (e: Exception) {
            // Any other failure is rethrown to the caller.
            if (!isStuckSession(e)) {
                DiagLog.log(app, "  update '$reason' w$widgetId failed", e)
                throw e
            }
            DiagLog.log(app, "  stuck session w$widgetId: restarting it", e)
        }
        // Cancel the instance's session work; a failed cancel is ignored.
        withContext(Dispatchers.IO) {
            // result.get blocks for up to 2 seconds, hence the IO dispatcher; a timeout or cancel
            // error is swallowed and the retry still runs.
            runCatching {
                WorkManager.getInstance(app)
                    .cancelUniqueWork("appWidget-$widgetId")
                    .result.get(2, TimeUnit.SECONDS)
            }
        }
        // Give the cancelled session a moment to close before rendering again.
        delay(SESSION_CLOSE_MS)
        // There is only one retry; a second failure is logged and rethrown.
        try {
            AgendaWidget().update(app, id)
            DiagLog.log(app, "  restarted w$widgetId: ${DiagLog.sessionState(app, widgetId)}")
        } catch (e: Exception) {
            DiagLog.log(app, "  restart w$widgetId failed", e)
            throw e
        }
    }

    // A stuck session shows up as a NullPointerException whose message
    // mentions Glance's AppWidgetSession.
    private fun isStuckSession(e: Throwable): Boolean =
        e is NullPointerException && (e.message ?: "").contains("AppWidgetSession")
}
