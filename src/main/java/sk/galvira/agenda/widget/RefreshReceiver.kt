package sk.galvira.agenda.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Catches system broadcasts and redraws all widgets asynchronously, tagging the
 * refresh with the last segment of the broadcast action.
 */
class RefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("AgendaWidget", "RefreshReceiver: ${intent.action}")
        // The tag uses only the action's last segment, e.g. "android.intent.action.TIME_SET" gives
        // "system TIME_SET". A null action gives "system null".
        WidgetUpdater.refreshAllAsync(context, "system ${intent.action?.substringAfterLast('.')}")
    }
}
