/*
 * Ties background refresh to the widget's lifecycle. When the first widget instance is added, it
 * schedules the refresh worker and registers the calendar observer. When the last instance is
 * removed, it cancels the worker and any pending boundary alarm.
 */
package sk.galvira.agenda.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import sk.galvira.agenda.data.CalendarObserver

class AgendaWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = AgendaWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        RefreshWorker.ensureScheduled(context)
        CalendarObserver.register(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        RefreshWorker.cancel(context)
        AlarmScheduler.cancel(context)
    }
}
