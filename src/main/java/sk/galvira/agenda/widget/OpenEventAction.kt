package sk.galvira.agenda.widget

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.widget.Toast
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.galvira.agenda.R
import sk.galvira.agenda.locale.Locales
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.ui.EventDetailActivity

/**
 * Opens an event tapped in the widget. When both calendarId and feedUid are present
 * the in-app detail screen is shown; otherwise the event is handed to the device's
 * calendar app via CalendarContract's view URI, with a toast if no such app exists.
 * [onAction] does nothing when no event id was passed.
 */
class OpenEventAction : ActionCallback {

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val eventId = parameters[EVENT_ID] ?: return
        // Missing begin or end times are passed on as 0.
        val begin = parameters[BEGIN] ?: 0L
        val end = parameters[END] ?: 0L
        val calendarId = parameters[CALENDAR_ID]
        val feedUid = parameters[FEED_UID]

        // Both ids are needed for the detail screen; if only one is present, the event goes to the
        // calendar app instead.
        if (calendarId != null && feedUid != null) {
            // The context here is not an Activity, so starting an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(
                EventDetailActivity.intent(context, calendarId, feedUid, begin, end)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
            .setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // The message uses the app's chosen language from settings rather than the system
            // locale.
            val lang = SettingsRepository(context).get().language
            val localized = Locales.localized(context, lang)
            val msg = localized.getString(R.string.no_calendar_app)
            // A Toast needs a thread with a Looper, so it is posted on the main thread whatever
            // dispatcher onAction runs on.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        val EVENT_ID = ActionParameters.Key<Long>("eventId")
        val BEGIN = ActionParameters.Key<Long>("begin")
        val END = ActionParameters.Key<Long>("end")
        val CALENDAR_ID = ActionParameters.Key<Long>("calendarId")
        val FEED_UID = ActionParameters.Key<String>("feedUid")
    }
}
