/*
 * The app's start in its host, Robolectric (README: mvn -q test -Dtest=AgendaHost): AgendaApp starts,
 * the settings screen opens, a widget is placed, and what each shows is printed. The calendar
 * provider stand-in holds two calendars with a few events around now.
 */
package sk.galvira.agenda.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.ui.ConfigActivity

@RunWith(RobolectricTestRunner::class)
class AgendaHost {
    @Test
    fun start() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        val work = Host.addCalendar("Work", 0xFF1E88E5.toInt())
        val home = Host.addCalendar("Home", 0xFF43A047.toInt())
        Host.addEvent(work, "Team meeting", now + hour, now + 2 * hour, location = "Office")
        Host.addEvent(home, "Dinner with Anna", now + 26 * hour, now + 28 * hour)
        println("== app: ${Host.app.javaClass.name} started")

        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup()
        Host.idleUntil { "Team meeting" in Host.screenTexts() }
        println("== settings screen (ConfigActivity):")
        Host.screenTexts().forEach { println("   $it") }
        config.pause().stop().destroy()

        Host.placeWidget(1)
        println("== widget 1 on the home screen:")
        Host.awaitWidgetText(1, "Team meeting").forEach { println("   $it") }
    }
}
