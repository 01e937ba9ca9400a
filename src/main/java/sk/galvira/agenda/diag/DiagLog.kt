package sk.galvira.agenda.diag

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import android.widget.RemoteViews
import androidx.work.WorkManager
import sk.galvira.agenda.R
import sk.galvira.agenda.widget.AgendaWidgetReceiver
import sk.galvira.agenda.widget.RefreshReceiver
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * In-app diagnostics log. Lines are mirrored to logcat and appended to a small
 * file in the app's files dir, which is trimmed to the newest [MAX_LINES] lines.
 */
object DiagLog {

    private const val FILE_NAME = "diag.log"
    private const val MAX_LINES = 200
    private const val TAG = "AgendaDiag"

    /** Action of the diagnostic restore broadcast (→ [sk.galvira.agenda.widget.RefreshReceiver]). */
    const val ACTION_RESTORE = "sk.galvira.agenda.DIAG_RESTORE"

    /** appWidgetIds whose session is alive in this process. */
    val liveSessions: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    private val lock = Any()
    private val timeFormat = DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss")

    fun log(context: Context, message: String, error: Throwable? = null) {
        val line = "${LocalDateTime.now().format(timeFormat)} p${Process.myPid()} $message" +
            if (error != null) "\n  ! ${describe(error)}" else ""
        // Mirrored to logcat under the AgendaDiag tag.
        Log.i(TAG, line, error)
        // This lock only serialises threads within one process. The pid in each line tells apart
        // processes writing the same file.
        synchronized(lock) {
            // Any I/O failure is swallowed, so logging never throws into the caller; the logcat
            // line above is already written.
            runCatching {
                val file = file(context)
                file.appendText(line + "\n")
                val kept = file.readLines()
                // The file is rewritten only after it doubles to 400 lines, then cut back to the
                // newest 200, so most calls just append. read() still shows at most 200.
                if (kept.size > MAX_LINES * 2) {
                    file.writeText(kept.takeLast(MAX_LINES).joinToString("\n", postfix = "\n"))
                }
            }
        }
    }

    /** The log, newest first. */
    fun read(context: Context): String = synchronized(lock) {
        // Returns an empty string when the file is missing or unreadable.
        runCatching { file(context).readLines().takeLast(MAX_LINES).reversed().joinToString("\n") }
            .getOrDefault("")
    }

    fun clear(context: Context): Result<Boolean> = synchronized(lock) {
        // Yields false when there was no file to delete. I/O exceptions come back as a failed
        // Result.
        runCatching { file(context).delete() }
    }

    /**
     * State line for a widget id: whether its session is alive and what
     * states its unique work has ("w<id> live/no-live work=[...]").
     */
    fun sessionState(context: Context, appWidgetId: Int): String {
        // Blocks the caller for up to two seconds. A timeout or failure is shown as "?
        // (TimeoutException)" and so on.
        val work = runCatching {
            WorkManager.getInstance(context.applicationContext)
                .getWorkInfosForUniqueWork("appWidget-$appWidgetId")
                .get(2, TimeUnit.SECONDS)
                .joinToString(",") { it.state.name }
        }.getOrElse { "? (${it.javaClass.simpleName})" }
        val live = if (liveSessions.contains(appWidgetId)) "live" else "no-live"
        // For example "w12 live work=[RUNNING]", or "work=[-]" when no work exists.
        return "w$appWidgetId $live work=[${work.ifEmpty { "-" }}]"
    }

    /**
     * Pushes a fixed-text RemoteViews to every widget from the app process and
     * logs the outcome per widget. Tapping it sends [ACTION_RESTORE] to
     * [sk.galvira.agenda.widget.RefreshReceiver].
     */
    fun pushPlainTest(context: Context) {
        val app = context.applicationContext
        val manager = AppWidgetManager.getInstance(app)
        val ids = manager.getAppWidgetIds(ComponentName(app, AgendaWidgetReceiver::class.java))
        val stamp = "AgendaWidget test ${LocalDateTime.now().format(timeFormat)}"
        log(app, "plain test: ${ids.size} widget(s) ${ids.joinToString { "w$it" }}")
        for (id in ids) {
            // Each widget is handled on its own, so one failure does not stop the rest.
            try {
                val views = RemoteViews(app.packageName, R.layout.diag_test_widget)
                views.setTextViewText(R.id.diag_text, "$stamp\n(tap = back)")
                val restore = Intent(app, RefreshReceiver::class.java)
                    .setAction(ACTION_RESTORE)
                // Every widget shares one PendingIntent, built from the same request code and
                // intent.
                views.setOnClickPendingIntent(
                    R.id.diag_root,
                    PendingIntent.getBroadcast(
                        app,
                        0,
                        restore,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                manager.updateAppWidget(id, views)
                log(app, "  plain test sent to w$id")
            } catch (e: Exception) {
                log(app, "  plain test w$id failed", e)
            }
        }
    }

    /**
     * Short exception rendering: type, message, cause and the top four frames.
     */
    private fun describe(e: Throwable): String {
        // For example "Foo.bar:42 < Baz.run:7".
        val frames = e.stackTrace.take(4).joinToString(" < ") {
            "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
        }
        // Only the direct cause is shown, not deeper ones.
        val cause = e.cause?.let { " | cause ${it.javaClass.simpleName}: ${it.message}" } ?: ""
        return "${e.javaClass.simpleName}: ${e.message}$cause\n    at $frames"
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)
}
