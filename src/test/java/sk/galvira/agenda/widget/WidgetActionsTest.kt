/*
 * Robolectric tests of what tapping a placed agenda widget does: refresh, event rows and the
 * settings entries. The helpers search the view that the shadow AppWidgetManager last built for a
 * widget id, climb from the matching view to the nearest ancestor with a click handler, and click
 * it. Event rows need an extra step: the widget is laid out first, and the activity the tap starts
 * is created so it can hand on the final intent. Host places widgets, waits for their text and
 * supplies the calendar data; WorkManager is initialised before each test.
 */
package sk.galvira.agenda.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.galvira.agenda.R
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.locale.Locales
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.stubs.Host
import sk.galvira.agenda.ui.ConfigActivity
import sk.galvira.agenda.ui.EventDetailActivity

@RunWith(RobolectricTestRunner::class)
class WidgetActionsTest {
    private val app get() = Host.app

    @Before fun init() {
        // Runs before every test, since Robolectric gives each test a fresh application.
        initTestWorkManager()
    }

    /**
     * The `!!` throws if no RemoteViews have been applied for this id yet.
     */
    private fun widget(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)!!

    /**
     * Depth-first and parent before children, so the first match in child order wins.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * Compares the whole text, so "Dentist" does not match "Dentist appointment".
     */
    private fun text(t: String): (View) -> Boolean = { it is TextView && it.text.toString() == t }

    /** Taps what the launcher shows at [match]: the nearest view with a click handler. */
    private fun tap(id: Int, match: (View) -> Boolean) {
        var v = find(widget(id), match)!!
        // Throws if no ancestor has a handler, because the root's parent is not a View.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Taps the list row titled [title] (laid out, so the row finds its list's intent template), then Glance's trampoline. */
    @Suppress("UNCHECKED_CAST")
    private fun tapRow(id: Int, title: String) {
        // Exact 1080×2400 measure specs, then a layout at that size.
        widget(id).apply { measure(exactly(1080), exactly(2400)); layout(0, 0, 1080, 2400) }
        tap(id, text(title))
        // Takes the intent off the started-activity queue; creating its activity lets it start the
        // real target, which awaitStarted then picks up.
        val trampoline = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(Class.forName(trampoline.component!!.className) as Class<Activity>, trampoline).create()
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    private fun awaitStarted(): Intent {
        // Peeking leaves the intent queued while idling, so the next line still gets it.
        Host.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Finds the refresh button by its content description and returns the resource id its drawable
     * came from, or null if there is no such image.
     */
    private fun refreshIcon(id: Int): Int? = (find(widget(id)) { it is ImageView && it.contentDescription == app.getString(R.string.refresh) } as? ImageView)
        ?.drawable?.let { shadowOf(it).createdFromResId }

    private fun refreshing(id: Int): Boolean? = runBlocking {
        // Reads the widget's Glance preferences through the GlanceId mapped to this app-widget id;
        // null when the key was never written.
        getAppWidgetState(app, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(app).getGlanceIdBy(id))[WidgetKeys.REFRESHING]
    }

    @Test
    fun refreshButtonShowsHourglassForcesFeedSyncAndRedraws() {
        // A feed synced a minute ago is not due: only a forced sync fetches it (its server is down).
        runBlocking {
            // Port 1 on loopback refuses connections, so the forced sync fails and records
            // "network".
            FeedRepository.addImported(app, listOf(Feed(0, "Club", "https://127.0.0.1:1/club.ics", 0)))
            FeedRepository.update(app, FeedRepository.feeds(app).single().id) { it.copy(lastAttempt = System.currentTimeMillis() - 60_000) }
        }
        Host.placeWidget(6)
        // The header appears once the first render finishes, with 7 as its day count.
        Host.awaitWidgetText(6, app.getString(R.string.header_next_days, 7))
        assertEquals(R.drawable.ic_refresh, refreshIcon(6))

        tap(6) { it.contentDescription == app.getString(R.string.refresh) }
        // While the sync runs, the icon becomes the hourglass and REFRESHING is true in the
        // widget's state.
        assertTrue(Host.idleUntil { refreshIcon(6) == R.drawable.ic_hourglass })
        assertEquals(true, refreshing(6))
        // On failure the diagnostic log is the assertion message.
        assertTrue(DiagLog.read(app), Host.idleUntil { refreshIcon(6) == R.drawable.ic_refresh })
        assertEquals(false, refreshing(6))
        assertEquals("network", FeedRepository.feeds(app).single().error)
        assertTrue(DiagLog.read(app), "  update 'button-done' w6" in DiagLog.read(app))
    }

    @Test
    fun tappingEventsOpensDetailOrCalendarAppOrToastsInTheChosenLanguage() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        // Now truncated to a whole minute plus one day; e.g. 10:15:42.5 becomes 10:15:00 tomorrow.
        val begin = System.currentTimeMillis() / 60_000 * 60_000 + 86_400_000
        val eventId = Host.addEvent(Host.addCalendar("Work", 0xFF1E88E5.toInt()), "Dentist", begin, begin + 3_600_000)
        runBlocking { FeedRepository.addImported(app, listOf(Feed(0, "Club", "https://club.example.org/a.ics", 0))) }
        val feed = FeedRepository.feeds(app).single()
        // Writes the feed's cached iCalendar with one event running two to three hours after
        // begin.
        FeedRepository.cacheFile(app, feed.id).apply { parentFile!!.mkdirs() }.writeText(listOf("BEGIN:VCALENDAR",
            "VERSION:2.0", "PRODID:-//test//EN", "BEGIN:VEVENT", "UID:club-1", "DTSTAMP:20250101T000000Z",
            "DTSTART:${ics(begin + 7_200_000)}", "DTEND:${ics(begin + 10_800_000)}", "SUMMARY:Club night", "END:VEVENT",
            "END:VCALENDAR").joinToString("\r\n"))
        // Set before placing the widget, so the toast text later must come from Slovak resources.
        runBlocking { SettingsRepository(app).setLanguage(Language.SK) }
        Host.placeWidget(7)
        Host.awaitWidgetText(7, "Club night")

        tapRow(7, "Club night")
        val detail = awaitStarted()
        assertEquals(EventDetailActivity::class.java.name, detail.component?.className)
        val expected = EventDetailActivity.intent(app, feed.calendarId, "club-1", begin + 7_200_000, begin + 10_800_000)
        // Every extra the app's own intent builder sets must match; the key is the failure
        // message.
        for (key in expected.extras!!.keySet()) assertEquals(key, expected.extras!!.get(key), detail.extras!!.get(key))

        tapRow(7, "Dentist")
        val view = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${CalendarContract.Events.CONTENT_URI}/$eventId", view.data.toString())
        assertEquals(begin, view.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(begin + 3_600_000, view.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))

        // No calendar app on the phone: a toast in the app's language.
        shadowOf(app).checkActivities(true)
        // Robolectric now fails to start an intent that no activity resolves, so the test expects
        // a toast instead.
        tapRow(7, "Dentist")
        assertTrue(Host.idleUntil { ShadowToast.getLatestToast() != null })
        assertEquals(Locales.localized(app, Language.SK).getString(R.string.no_calendar_app), ShadowToast.getTextOfLatestToast())
    }

    /**
     * UTC basic format, e.g. 0 ms gives 19700101T000000Z.
     */
    private fun ics(ms: Long) = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
        .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(ms))

    @Test
    fun settingsIconAndSetupMessageOpenSettingsForThatWidget() {
        Host.placeWidget(8)
        // Calendar access is never granted here, so the widget shows the permission message.
        Host.awaitWidgetText(8, app.getString(R.string.no_permission))
        tap(8) { it.contentDescription == app.getString(R.string.settings) }
        tap(8, text(app.getString(R.string.no_permission)))
        // Both taps queued an activity start, and both must open configuration for widget 8.
        repeat(2) {
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(ConfigActivity::class.java.name, intent.component?.className)
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, intent.action)
            assertEquals(8, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
            assertTrue(intent.getBooleanExtra(ConfigActivity.EXTRA_FROM_WIDGET, false))
        }
    }
}
