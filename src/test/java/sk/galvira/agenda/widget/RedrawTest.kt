/*
 * Robolectric tests cover what makes the agenda widgets redraw, and the background work and alarms
 * behind it. Each test places widgets through Host and then triggers an app start, widget enable
 * or disable broadcasts, calendar provider changes, the boundary alarm, system broadcasts, the
 * diagnostic restore tap or one of the two workers. Redraws are read from the diagnostic log,
 * which must show "refresh '<reason>': N widget(s)". Unique work is looked up by name in
 * WorkManager, alarms through the shadow AlarmManager, and calendar observers through the shadow
 * ContentResolver. A small local HTTPS server serves one iCalendar event, so the feed sync worker
 * can be checked against a real fetch.
 */
package sk.galvira.agenda.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.galvira.agenda.AgendaApp
import sk.galvira.agenda.R
import sk.galvira.agenda.data.CalendarObserver
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.localSsl
import sk.galvira.agenda.stubs.Host
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class RedrawTest {
    /**
     * Getters, so each access reads the current application and its shadows when used.
     */
    private val app get() = Host.app
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun init() {
        initTestWorkManager()
        // CalendarObserver is a process-wide object; a new test is a new process for it.
        CalendarObserver::class.java.getDeclaredField("registered").apply { isAccessible = true }.set(CalendarObserver, false)
    }

    /**
     * single() fails if the unique name has no work, or more than one entry.
     */
    private fun work(name: String): WorkInfo = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
    private fun log() = DiagLog.read(app)
    /**
     * idleUntil returns whether the condition held, and a failure prints the whole log.
     */
    private fun awaitLog(line: String) = assertTrue(log(), Host.idleUntil { line in log() })
    private fun calendarObservers() = shadowOf(app.contentResolver).getContentObservers(CalendarContract.CONTENT_URI)

    /**
     * Waits for the default header, so the widget is drawn before the test goes on.
     */
    private fun placeWidget(id: Int) {
        Host.placeWidget(id)
        Host.awaitWidgetText(id, app.getString(R.string.header_next_days, 7))
    }

    @Test
    fun appStartSchedulesWorkObservesCalendarRestoresLauncherAndWatchesDisplay() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        // The launcher alias is disabled first; the app start must return it to its default state.
        val alias = ComponentName(app, "sk.galvira.agenda.LauncherDefault")
        app.packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        placeWidget(1)

        (app as AgendaApp).onCreate()
        val redraw = work("agenda_periodic_refresh")
        assertTrue(redraw.tags.toString(), RefreshWorker::class.java.name in redraw.tags && !redraw.state.isFinished)
        // The periodic redraw repeats every 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), redraw.periodicityInfo!!.repeatIntervalMillis)
        val feeds = work("agenda_feeds_download")
        assertTrue(feeds.tags.toString(), FeedSyncWorker::class.java.name in feeds.tags && !feeds.state.isFinished)
        // The feed download repeats hourly and requires a connected network.
        assertEquals(TimeUnit.HOURS.toMillis(1), feeds.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, feeds.constraints.requiredNetworkType)
        // Exactly one observer is registered on CalendarContract.CONTENT_URI.
        assertEquals(1, calendarObservers().size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(alias))

        // A configuration change without a density / font-scale change draws nothing.
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        // The condition is never true, so this only lets 300 ms pass before checking that no
        // redraw happened.
        Host.idleUntil(300) { false }
        assertFalse(log(), "display changed" in log())
        // Changing the font scale makes the next configuration broadcast redraw with the reason
        // 'display'.
        RuntimeEnvironment.setFontScale(1.3f)
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        awaitLog("refresh 'display': 1 widget(s)")
    }

    @Test
    fun firstWidgetSchedulesAndObservesCalendarChangesLastWidgetCancels() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        placeWidget(2)
        val provider = ComponentName(app, AgendaWidgetReceiver::class.java)
        // ACTION_APPWIDGET_ENABLED is sent explicitly to the widget receiver, as the system does
        // for the first widget.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
        Host.idleUntil(300) { false }
        assertFalse(work("agenda_periodic_refresh").state.isFinished)
        assertFalse(work("agenda_feeds_download").state.isFinished)
        assertEquals(1, calendarObservers().size)

        // Provider changes 1.5 s apart: one redraw, 2 s after the last.
        val now = System.currentTimeMillis()
        val cal = Host.addCalendar("Work", 0xFF1E88E5.toInt())
        // The timeline runs as follows. The calendar is added at 0 s and the event at 1.5 s. At
        // 3.0 s the last change is only 1.5 s old, below 2 s, so no redraw may have happened yet.
        looper.idleFor(Duration.ofMillis(1_500))
        Host.addEvent(cal, "Gym", now + 3_600_000, now + 5_400_000)
        looper.idleFor(Duration.ofMillis(1_500))
        assertFalse(log(), "refresh 'calendar'" in log())
        // 600 ms more brings the time to 2.1 s after the last change, past the delay.
        looper.idleFor(Duration.ofMillis(600))
        awaitLog("refresh 'calendar': 1 widget(s)")
        // After one more second, the log must still hold a single calendar redraw, so the two
        // changes were merged.
        Host.idleUntil(1_000) { false }
        assertEquals(log(), 1, Regex("refresh 'calendar'").findAll(log()).count())

        // The redraw's load armed the boundary alarm; removing the last widget cancels it and the work.
        assertTrue(Host.idleUntil { alarms.scheduledAlarms.isNotEmpty() })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        Host.idleUntil(300) { false }
        assertEquals(WorkInfo.State.CANCELLED, work("agenda_periodic_refresh").state)
        assertEquals(WorkInfo.State.CANCELLED, work("agenda_feeds_download").state)
        // Disabling must also clear the boundary alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun eachLoadArmsOneBoundaryAlarmAndItsBroadcastRedraws() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        // Now is rounded down to the minute and 30 minutes added. For example, 10:17:42 gives
        // 10:47:00.
        val begin = System.currentTimeMillis() / 60_000 * 60_000 + 30 * 60_000
        Host.addEvent(Host.addCalendar("Work", 0xFF1E88E5.toInt()), "Gym", begin, begin + 1_800_000)
        Host.placeWidget(3)
        Host.awaitWidgetText(3, "Gym")

        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm fires 2 s after the earlier of the event start and the next local midnight.
        // With begin 30 minutes ahead, that is begin + 2 s unless midnight comes first.
        assertEquals(minOf(begin, midnight) + 2_000, alarm.triggerAtTime)
        // savedIntent is the intent inside the alarm's PendingIntent, which must target
        // RefreshReceiver.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(RefreshReceiver::class.java.name, intent.component?.className)

        // Broadcasting the saved intent does what the alarm would do when it fires.
        app.sendBroadcast(intent)
        awaitLog("refresh 'system ACTION_BOUNDARY_REFRESH': 1 widget(s)")
        assertTrue(Host.idleUntil { "redrawn w3" in log() })
        // The redraw's load arms a new alarm, but the count stays at one.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun systemBroadcastsAndDeveloperRestoreRedraw() {
        placeWidget(4)
        val actions = listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_BOOT_COMPLETED)
        for (action in actions) {
            app.sendBroadcast(Intent(action))
            // The reason is "system " plus the action's last dotted part. For example,
            // android.intent.action.TIME_SET gives 'system TIME_SET'.
            awaitLog("refresh 'system ${action.substringAfterLast('.')}': 1 widget(s)")
        }
        // The developer's plain test push replaces the widget; tapping it restores the agenda.
        DiagLog.pushPlainTest(app)
        // getViewFor returns the view inflated from the RemoteViews now on widget 4.
        val plain = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(4)!!
        // Clicking diag_root fires the click intent the plain test push set on it.
        plain.findViewById<View>(R.id.diag_root)!!.performClick()
        awaitLog("refresh 'system DIAG_RESTORE': 1 widget(s)")
        Host.awaitWidgetText(4, app.getString(R.string.header_next_days, 7))
    }

    @Test
    fun workersRedrawAndFeedSyncRedrawsOnlyWhenADueFeedChanged() {
        placeWidget(5)
        // The worker is run directly, without WorkManager; it must succeed and redraw with the
        // reason 'periodic'.
        runBlocking { assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<RefreshWorker>(app).build().doWork()) }
        assertTrue(log(), "refresh 'periodic': 1 widget(s)" in log())

        val server = HttpsIcs()
        try {
            // Down points at port 1 on the loopback address, where the test expects a network
            // error; Club points at the local server.
            runBlocking { FeedRepository.addImported(app, listOf(Feed(0, "Down", "https://127.0.0.1:1/a.ics", 0), Feed(0, "Club", server.url, 0))) }
            val (down, club) = FeedRepository.feeds(app)
            // Club gets a fresh lastAttempt so it is not due, while Down is left as it was
            // imported.
            runBlocking { FeedRepository.update(app, club.id) { it.copy(lastAttempt = System.currentTimeMillis()) } }
            val sync = { runBlocking { TestListenableWorkerBuilder<FeedSyncWorker>(app).build().doWork() } }

            // Only the due feed is fetched; it fails, nothing changed, no redraw.
            assertEquals(ListenableWorker.Result.success(), sync())
            assertEquals("network", FeedRepository.feeds(app).first { it.id == down.id }.error)
            // Zero hits shows the club feed was skipped while not due.
            assertEquals(0, server.hits)
            assertFalse(log(), "refresh 'feeds'" in log())

            // Once the club feed is due, its new calendar is saved and the widgets redraw.
            runBlocking { FeedRepository.update(app, club.id) { it.copy(lastAttempt = 0L) } }
            assertEquals(ListenableWorker.Result.success(), sync())
            assertEquals(1, server.hits)
            // The fetched calendar is new, so the sync must redraw with the reason 'feeds'.
            assertTrue(log(), "refresh 'feeds': 1 widget(s)" in log())
        } finally {
            server.stop()
        }
    }

    /** A local https server with a fresh self-signed certificate that this JVM trusts, serving one event. */
    private class HttpsIcs {
        /**
         * Keeps the JVM-wide default socket factory, which init replaces for every
         * HttpsURLConnection; stop puts it back.
         */
        private val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        /**
         * Port 0 lets the system pick a free port, and url reads the port actually bound.
         */
        private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var hits = 0
        val url get() = "https://127.0.0.1:${server.address.port}/club.ics"

        init {
            val ssl = localSsl
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
            // Prints UTC timestamps in the iCalendar form yyyyMMdd'T'HHmmss'Z'.
            val t = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
            // The event starts one day ahead and lasts one hour.
            val start = Instant.now().plusSeconds(86_400)
            val body = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:club-1\r\n" +
                "DTSTAMP:${t.format(start)}\r\nDTSTART:${t.format(start)}\r\nDTEND:${t.format(start.plusSeconds(3_600))}\r\n" +
                "SUMMARY:Club night\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").toByteArray()
            server.httpsConfigurator = HttpsConfigurator(ssl)
            server.createContext("/") { ex ->
                hits++
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            server.start()
        }

        fun stop() {
            // stop(0) closes the server without waiting, then the previous socket factory is
            // restored.
            server.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
        }
    }
}
