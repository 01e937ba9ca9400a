/*
 * Watches the whole calendar provider tree and turns each burst of change notifications into a
 * single widget refresh, posted on the main looper after a quiet period. register takes effect at
 * most once per process and only when READ_CALENDAR is granted. A call made before the grant
 * returns without setting the flag, so a later call can still register.
 */
package sk.galvira.agenda.data

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import sk.galvira.agenda.widget.WidgetUpdater

/**
 * Process-lifetime ContentObserver that pushes fresh widget renders when the
 * calendar provider changes.
 */
object CalendarObserver {

    /**
     * The refresh fires 2 s after the last notification, so notifications arriving every second
     * keep postponing it.
     */
    private const val DEBOUNCE_MS = 2_000L

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private var registered = false

    /** Idempotent; called from Application.onCreate. */
    @Synchronized
    fun register(context: Context) {
        if (registered) return
        val app = context.applicationContext
        if (!CalendarRepository(app).hasPermission()) return

        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Debounce bursts of provider notifications into one refresh.
                pending?.let { handler.removeCallbacks(it) }
                val run = Runnable { WidgetUpdater.refreshAllAsync(app, "calendar") }
                pending = run
                handler.postDelayed(run, DEBOUNCE_MS)
            }
        }
        try {
            app.contentResolver.registerContentObserver(
                CalendarContract.CONTENT_URI,
                true,
                observer,
            )
            // This is set only after registration succeeds, so a SecurityException leaves a later
            // register call free to try again.
            registered = true
        } catch (_: SecurityException) {
            // Not permitted; stays unregistered.
        }
    }
}
