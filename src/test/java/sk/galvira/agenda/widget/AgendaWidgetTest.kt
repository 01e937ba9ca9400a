/*
 * Robolectric tests place a widget through Host and read its rendered texts. They fill the fake
 * calendar provider with calendars and events and store a calendar selection. Then they check
 * which events, day headings, times and locations the widget shows, and the permission message
 * shown when there is neither calendar access nor a feed.
 */
package sk.galvira.agenda.widget

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.R
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.stubs.Host
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AgendaWidgetTest {
    @Before fun init() { initTestWorkManager() }

    /**
     * Converts a local day and hour to epoch millis in the system zone, so each event lands on the
     * intended local day.
     */
    private fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun placedWidgetShowsSelectedCalendarsEvents() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        val today = LocalDate.now()
        val work = Host.addCalendar("Work", 0xFF1E88E5.toInt())
        val home = Host.addCalendar("Home", 0xFF43A047.toInt())
        val hidden = Host.addCalendar("Other", 0xFFE53935.toInt())
        // Standup runs from 23:00 today for 900_000 ms, which is 15 minutes, and gives the today
        // heading an event.
        Host.addEvent(work, "Standup", at(today, 23), at(today, 23) + 900_000)
        // Dentist runs tomorrow from 10:00 to 11:00, and its location must appear as its own text.
        Host.addEvent(home, "Dentist", at(today.plusDays(1), 10), at(today.plusDays(1), 11), location = "Clinic")
        // Secret belongs to a calendar left out of the stored selection.
        Host.addEvent(hidden, "Secret", at(today.plusDays(1), 12), at(today.plusDays(1), 13))
        val repo = SettingsRepository(Host.app)
        runBlocking { repo.save(repo.get().copy(selectedCalendarIds = setOf(work, home))) }

        Host.placeWidget(3)
        val texts = Host.awaitWidgetText(3, "Dentist")
        // The header uses 7 days, the stored default.
        assertTrue(texts.toString(), Host.app.getString(R.string.header_next_days, 7) in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith(Host.app.getString(R.string.today)) })
        assertTrue(texts.toString(), texts.any { it.startsWith(Host.app.getString(R.string.tomorrow)) })
        assertTrue(texts.toString(), "Standup" in texts && "Clinic" in texts)
        // Accepts a row starting with the 24-hour form or with the 12-hour form of 10:00.
        assertTrue(texts.toString(), texts.any { it.startsWith("10:00") || it.startsWith("10:00 AM") })
        assertFalse(texts.toString(), "Secret" in texts)
    }

    @Test
    fun dayCardShowsEveryRowOfABusyDay() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        val day = LocalDate.now().plusDays(1)
        val work = Host.addCalendar("Work", 0xFF1E88E5.toInt())
        // Eight events on the same day, one per hour from 8:00 to 15:00.
        for (h in 8..15) Host.addEvent(work, "Task $h", at(day, h), at(day, h) + 900_000)
        val repo = SettingsRepository(Host.app)
        runBlocking { repo.save(repo.get().copy(selectedCalendarIds = setOf(work))) }
        // groupInCard is on by default, so all eight rows share one day card.
        assertTrue(runBlocking { repo.get() }.groupInCard)

        Host.placeWidget(5)
        val texts = Host.awaitWidgetText(5, "Task 8")
        assertTrue(texts.toString(), (8..15).all { "Task $it" in texts })
    }

    @Test
    fun withoutCalendarAccessAndFeedsTheWidgetAsksForPermission() {
        // No provider is installed, no access is granted and no feed exists.
        Host.placeWidget(4)
        val message = Host.app.getString(R.string.no_permission)
        assertTrue(Host.awaitWidgetText(4, message).toString(), message in Host.widgetTexts(4))
    }
}
