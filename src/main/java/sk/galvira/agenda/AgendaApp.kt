package sk.galvira.agenda

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Build
import androidx.work.Configuration
import sk.galvira.agenda.data.CalendarObserver
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.icon.LauncherIcon
import sk.galvira.agenda.widget.RefreshWorker
import sk.galvira.agenda.widget.WidgetUpdater

/**
 * Application entry point. Keeps the periodic refresh scheduled, registers the
 * calendar provider observer, restores the default launcher icon and watches
 * display configuration changes.
 */
class AgendaApp : Application(), Configuration.Provider {

    // WorkManager initialises itself on demand from this configuration (the manifest leaves out
    // androidx.startup's initializer), so onCreate may use it straight away.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        RefreshWorker.ensureScheduled(this)
        CalendarObserver.register(this)
        LauncherIcon.restoreDefault(this)
        watchDisplayConfiguration()
    }

    /**
     * Re-render every widget whenever the screen's density or font scale
     * changes.
     */
    private fun watchDisplayConfiguration() {
        // Last seen values. The receiver captures and updates them, so each broadcast is compared
        // with the previous change, not with the startup state.
        var density = Resources.getSystem().configuration.densityDpi
        var fontScale = Resources.getSystem().configuration.fontScale
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val config = Resources.getSystem().configuration
                // The broadcast fires for any configuration change, such as locale or orientation.
                // Only a change in density or font scale causes a re-render.
                if (config.densityDpi == density && config.fontScale == fontScale) return
                DiagLog.log(context, "display changed: $density dpi, " +
                    "font $fontScale -> ${config.densityDpi} dpi, font ${config.fontScale}")
                density = config.densityDpi
                fontScale = config.fontScale
                WidgetUpdater.refreshAllAsync(context, "display")
            }
        }
        val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        if (Build.VERSION.SDK_INT >= 33) {
            // The flag argument exists from API 33. Unexported, other apps cannot send to this
            // receiver, but the system broadcast still arrives.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }
}
