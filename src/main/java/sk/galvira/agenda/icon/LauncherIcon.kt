package sk.galvira.agenda.icon

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import sk.galvira.agenda.diag.DiagLog

/**
 * Removes the leftovers of the old day-aware launcher icon: switches the
 * default launcher entry back on and cancels the old day icon alarm.
 */
object LauncherIcon {

    private const val TAG = "AgendaWidget"
    private const val DEFAULT_ALIAS = "sk.galvira.agenda.LauncherDefault"
    private const val OLD_RECEIVER = "sk.galvira.agenda.icon.DayIconReceiver"
    private const val OLD_REQUEST_CODE = 2001
    private const val OLD_ACTION = "sk.galvira.agenda.action.DAY_ICON_MIDNIGHT"

    /**
     * Re-enables the default launcher entry if its state was changed, then
     * cancels the old day icon alarm if one is still registered. Failures are
     * only logged.
     */
    fun restoreDefault(context: Context) {
        val app = context.applicationContext
        // Put the default entry back to its manifest state if it was switched.
        try {
            val pm = app.packageManager
            val alias = ComponentName(app.packageName, DEFAULT_ALIAS)
            // Comparing first skips the write when the entry is already at its manifest state, so
            // repeated calls leave it untouched.
            if (pm.getComponentEnabledSetting(alias) !=
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            ) {
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                pm.setComponentEnabledSetting(
                    alias, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP,
                )
                DiagLog.log(app, "launcher icon: default entry switched back on")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "launcher icon restore failed", t)
        }
        // A separate try, so a failure restoring the entry still lets the old alarm be cancelled.
        try {
            // FLAG_NO_CREATE returns null rather than creating one; action, component and request
            // code must match the old alarm's to find it.
            val pending = PendingIntent.getBroadcast(
                app,
                OLD_REQUEST_CODE,
                Intent(OLD_ACTION).setComponent(ComponentName(app.packageName, OLD_RECEIVER)),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pending != null) {
                app.getSystemService(AlarmManager::class.java)?.cancel(pending)
                // Also drops the PendingIntent itself, so a later lookup returns null.
                pending.cancel()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "old day icon alarm not cancelled", t)
        }
    }

}
