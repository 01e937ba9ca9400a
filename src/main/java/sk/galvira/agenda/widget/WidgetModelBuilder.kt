/*
 * Turns a LoadResult and the user's settings into a WidgetModel whose strings are all resolved
 * through the given context. The header, button labels and style are computed first and do not
 * depend on the result. The result then picks the body: missing permission or no selected
 * calendars give a message with opensSettings set, an empty snapshot gives a plain no-events
 * message, and loaded data becomes one DayItem per snapshot day. Within each day, event, empty and
 * overflow rows are mapped to row items, and name-day rows from the nameDays map are spliced in by
 * date.
 */
package sk.galvira.agenda.widget

import android.content.Context
import android.text.format.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import sk.galvira.agenda.R
import sk.galvira.agenda.data.LoadResult
import sk.galvira.agenda.logic.AgendaLabels
import sk.galvira.agenda.logic.AgendaMath
import sk.galvira.agenda.logic.TimeFormatter
import sk.galvira.agenda.model.AgendaRow
import sk.galvira.agenda.namedays.NameDayEntry
import sk.galvira.agenda.settings.AgendaSettings

object WidgetModelBuilder {

    /**
     * Builds the widget model from a [LoadResult]. [context] must already be
     * the localized context (see [Locales.localized]) — every string here
     * resolves in the language the user picked in Settings.
     */
    fun build(
        context: Context,
        settings: AgendaSettings,
        result: LoadResult,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        nameDays: Map<LocalDate, List<NameDayEntry>> = emptyMap(),
    ): WidgetModel {
        // Style comes only from settings, so it is the same for every kind of result.
        val style = WidgetStyle.from(settings)
        val nameDayLabel = context.getString(R.string.name_day_label)
        // Exactly one day uses the singular header; any other count is formatted into the plural
        // string, so 7 days fills the count argument with 7.
        val headerTitle = if (settings.days == 1) {
            context.getString(R.string.header_next_day)
        } else {
            context.getString(R.string.header_next_days, settings.days)
        }
        val refreshLabel = context.getString(R.string.refresh)
        val settingsLabel = context.getString(R.string.settings)

        // Only the two setup problems set opensSettings to true; the empty-data message below sets
        // it to false.
        val body: WidgetBody = when (result) {
            LoadResult.NoPermission ->
                WidgetBody.Message(context.getString(R.string.no_permission), opensSettings = true)
            LoadResult.NoCalendarsSelected ->
                WidgetBody.Message(context.getString(R.string.no_calendars_selected), opensSettings = true)
            is LoadResult.Data -> {
                val snapshot = result.snapshot
                // A successful load with zero days still shows a message rather than an empty day
                // list.
                if (snapshot.days.isEmpty()) {
                    WidgetBody.Message(context.getString(R.string.no_events), opensSettings = false)
                } else {
                    val labels = AgendaLabels(
                        today = context.getString(R.string.today),
                        tomorrow = context.getString(R.string.tomorrow),
                        allDay = context.getString(R.string.all_day),
                        fromFormat = context.getString(R.string.time_from),
                        untilFormat = context.getString(R.string.time_until),
                    )
                    // The language comes from our settings, not from `context`.
                    val formatter = TimeFormatter(
                        language = settings.language,
                        use24h = DateFormat.is24HourFormat(context),
                        zone = zone,
                        labels = labels,
                    )
                    // Today is derived once from nowMillis in the same zone, then used both for
                    // day headers and to flag the current day's name-day rows.
                    val today = AgendaMath.localDate(nowMillis, zone)
                    // A blank event title is shown as a dash so the row never renders empty.
                    val days = snapshot.days.map { day ->
                        val rows = day.rows.map { row ->
                            when (row) {
                                is AgendaRow.Event -> RowItem.Event(
                                    title = row.instance.title.ifBlank { "—" },
                                    time = formatter.rowTime(row),
                                    timeStacked = formatter.rowTimeStacked(row),
                                    location = row.instance.location,
                                    color = row.instance.calendarColor,
                                    status = row.status,
                                    allDayLike = row.allDayLike,
                                    eventId = row.instance.eventId,
                                    begin = row.instance.begin,
                                    end = row.instance.end,
                                    calendarId = row.instance.calendarId,
                                    feedUid = row.instance.feedUid,
                                )
                                // A day with no events keeps a single message row.
                                AgendaRow.Empty -> RowItem.Message(context.getString(R.string.no_events))
                                is AgendaRow.Overflow -> RowItem.Message(
                                    context.getString(R.string.more_events, row.hiddenCount),
                                )
                            }
                        }
                        // Dates missing from nameDays add no rows; an entry with a null
                        // countryCode gets the bare label, otherwise the code is appended in
                        // parentheses.
                        val names = (nameDays[day.date] ?: emptyList()).map {
                            RowItem.NameDay(
                                label = it.countryCode
                                    ?.let { code -> "$nameDayLabel ($code)" }
                                    ?: nameDayLabel,
                                names = it.names,
                                current = day.date == today,
                            )
                        }
                        // Name days go right before the overflow row, or last when there is none.
                        val nameDayInsert = day.rows.indexOfFirst { it is AgendaRow.Overflow }
                            .let { i -> if (i < 0) rows.size else i }
                        DayItem(
                            header = formatter.dayHeader(day.date, today),
                            rows = buildList {
                                // The index is searched in day.rows but applied to rows, which
                                // works because rows maps day.rows one to one. For [Event, Event,
                                // Overflow] the index is 2, giving Event, Event, name days,
                                // Overflow; with no overflow it is rows.size, so name days go
                                // last.
                                addAll(rows.take(nameDayInsert))
                                addAll(names)
                                addAll(rows.drop(nameDayInsert))
                            },
                        )
                    }
                    // The days keep the snapshot's order.
                    WidgetBody.Days(days)
                }
            }
        }
        return WidgetModel(headerTitle, refreshLabel, settingsLabel, body, style)
    }
}
