/*
 * Tests adding, syncing, editing, hiding and removing web calendar feeds through the settings view
 * model, against a local HTTPS server. The server is started in setUp and serves a generated
 * iCalendar body with an ETag, a login-style HTML page, and 404 for every other path. It records
 * each request's path, and the If-None-Match header for the calendar, so tests can check exactly
 * what was fetched. The JVM-wide default SSL socket factory is swapped for the server's context
 * before the view model is built and restored in tearDown.
 */
package sk.galvira.agenda.feeds

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.R
import sk.galvira.agenda.feeds.FeedRepository.AddResult
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.localSsl
import sk.galvira.agenda.stubs.Host
import sk.galvira.agenda.ui.ConfigViewModel
import sk.galvira.agenda.ui.feedErrorText

/** C7: feeds added, synced, edited, hidden and removed through the settings view model, served over local https. */
@RunWith(RobolectricTestRunner::class)
class FeedsTest {
    /**
     * Bound to loopback on port 0, so the OS picks a free port; a new server is created for every
     * test.
     */
    private lateinit var server: HttpsServer
    /**
     * The default socket factory is global to the JVM, so it is saved here and put back in
     * tearDown; otherwise later tests would keep trusting only the local certificate.
     */
    private lateinit var defaultFactory: SSLSocketFactory
    private lateinit var vm: ConfigViewModel
    /**
     * Handlers append from the server's threads while the test thread reads and clears the list,
     * so a copy-on-write list is used.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Written by the test thread and read by the handler thread. Only full 200 responses use it; a
     * 304 sends no body.
     */
    @Volatile private var title = "Team standup"
    /**
     * Host and port with no scheme, so each test can put webcal, https, http or ftp in front of
     * it.
     */
    private val base get() = "127.0.0.1:${server.address.port}"
    private val app get() = Host.app
    /**
     * Runs from now to now + 7 × 86,400,000 = 604,800,000 ms, one week. The generated event starts
     * about a day ahead, so it always falls inside.
     */
    private val week get() = System.currentTimeMillis().let { it..it + 7 * 86_400_000L }

    @Before
    fun setUp() {
        initTestWorkManager()
        val ssl = localSsl
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // A request without the header is logged as "/cal.ics null", because the template prints a
        // null header as "null". A matching ETag gets 304; anything else gets 200 with the ETag
        // and a fresh body built from the current title.
        server.createContext("/cal.ics") { ex ->
            val inm = ex.requestHeaders.getFirst("If-None-Match")
            requests += "${ex.requestURI.path} $inm"
            // A length of -1 means the response has no body, and reply is not used here, so the
            // exchange has to be closed explicitly.
            if (inm == ETAG) { ex.sendResponseHeaders(304, -1); ex.close() }
            else { ex.responseHeaders.add("ETag", ETAG); ex.reply(200, ics(title)) }
        }
        server.createContext("/page.html") { ex -> requests += ex.requestURI.path; ex.reply(200, "<html><body>Login</body></html>") }
        // The root context catches every path not matched by a longer context, such as
        // /missing.ics, and answers 404.
        server.createContext("/") { ex -> requests += ex.requestURI.path; ex.reply(404, "not found") }
        server.start()
        // Saved before the replacement on the next line; the other order would lose the original
        // factory.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Created after the factory swap, so any HTTPS connection the view model opens trusts the
        // local certificate.
        vm = ConfigViewModel(app)
        // Each test starts only once the view model reports no feed work in progress.
        Host.idleUntil { !vm.feedsBusy }
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        server.stop(0)
    }

    /**
     * Runs the suspending addFeed on the test thread and returns its AddResult. A blank name lets
     * the calendar's own name be used.
     */
    private fun add(url: String, name: String = "", color: Int = 0xFF336699.toInt()) =
        runBlocking { vm.addFeed(url, name, color) }

    @Test
    fun addFetchesOnceAndStoresFeedNamedByCalendarWithItsEvents() {
        // Fails with a cast exception if the result is anything other than Added.
        val r = add("webcal://$base/cal.ics") as AddResult.Added
        val feed = r.feed
        // The webcal scheme is stored as https.
        assertEquals("https://$base/cal.ics", feed.url)
        assertEquals("Team Calendar", feed.name)
        assertEquals(ETAG, feed.etag)
        // Adding makes exactly one request, and it carries no If-None-Match.
        assertEquals(listOf("/cal.ics null"), requests)
        assertEquals(listOf(feed), vm.feeds)
        assertEquals(listOf(feed), FeedRepository.feeds(app))
        // The cache file keeps the fetched iCalendar text, which is why the event's SUMMARY line
        // appears in it.
        assertTrue(FeedRepository.cacheFile(app, feed.id).readText().contains("SUMMARY:Team standup"))
        assertEquals(listOf("Team standup"), vm.feedInstances.map { it.title })
        // What the widget reads: the enabled feeds' instances, in the feed's colour.
        val shown = FeedRepository.instances(app, week).single()
        assertEquals("Team standup" to feed.color, shown.title to shown.calendarColor)
        // The shown instance is tied back to the feed through the feed's calendarId.
        assertEquals(feed.calendarId, shown.calendarId)
        // A given name wins over X-WR-CALNAME.
        assertEquals("Work", (add("https://$base/cal.ics?x=1", " Work ") as AddResult.Added).feed.name)
    }

    @Test
    fun addFailuresStoreNothingAndGiveTheDialogsErrorText() {
        // An ftp scheme is refused. Neither this address nor the one with no scheme appears in the
        // request log checked below, so both are refused without a request.
        assertEquals(AddResult.InvalidUrl, add("ftp://$base/cal.ics"))
        assertEquals(AddResult.InvalidUrl, add("localhost/cal.ics"))
        // A 404 from the root handler becomes a Failed result, and its error text contains the
        // status code.
        val notFound = add("https://$base/missing.ics") as AddResult.Failed
        assertEquals(app.getString(R.string.feed_err_http, 404), feedErrorText(app, notFound.error))
        // The server only speaks TLS, yet /page.html is logged as requested, so the http address
        // reaches it over https. The HTML body is then rejected as not being a calendar.
        val html = add("http://$base/page.html") as AddResult.Failed
        assertEquals(app.getString(R.string.feed_err_not_ics), feedErrorText(app, html.error))
        assertEquals(listOf("/missing.ics", "/page.html"), requests)
        assertTrue(vm.feeds.isEmpty() && FeedRepository.feeds(app).isEmpty())
        // Failed adds leave no files under noBackupFilesDir/feeds. list() returns null if the
        // directory is absent, and orEmpty covers that.
        assertFalse(File(app.noBackupFilesDir, "feeds").list().orEmpty().any())
        // Duplicate: the same address in another form is refused before any request.
        add("https://$base/cal.ics") as AddResult.Added
        // Cleared so the next assertion sees only the requests made by the duplicate attempt.
        requests.clear()
        // The webcal form of an https address already stored counts as the same feed.
        assertEquals(AddResult.AlreadyAdded, add("webcal://$base/cal.ics"))
        assertTrue(requests.isEmpty())
        assertEquals(1, FeedRepository.feeds(app).size)
    }

    @Test
    fun syncNowSendsEtagAndNotModifiedKeepsCacheAndMarksSuccess() {
        val feed = (add("https://$base/cal.ics") as AddResult.Added).feed
        val cached = FeedRepository.cacheFile(app, feed.id).readText()
        title = "Changed on server"  // served only to a request without the ETag
        requests.clear()
        // Waits until the clock is past the first success time, so that a new lastSuccess can be
        // strictly greater.
        Host.idleUntil { System.currentTimeMillis() > feed.lastSuccess!! }
        vm.syncFeedsNow()
        // Waits until the sync has finished and lastSuccess has changed from the value stored at
        // add time.
        Host.idleUntil { !vm.feedsBusy && vm.feeds.singleOrNull()?.lastSuccess.let { it != null && it != feed.lastSuccess } }
        // The sync makes one conditional request with the stored ETag. The server answers 304, so
        // the changed title is never sent.
        assertEquals(listOf("/cal.ics $ETAG"), requests)
        val synced = vm.feeds.single()
        assertTrue(synced.lastSuccess!! > feed.lastSuccess!!)
        // A 304 counts as success: the error is cleared and the ETag kept.
        assertEquals(null to ETAG, synced.error to synced.etag)
        // The cache text is unchanged after a 304, so the instances below still show the original
        // title.
        assertEquals(cached, FeedRepository.cacheFile(app, feed.id).readText())
        assertEquals(listOf("Team standup"), FeedRepository.instances(app, week).map { it.title })
    }

    @Test
    fun editHideAndRemoveFeed() {
        val id = (add("https://$base/cal.ics") as AddResult.Added).feed.id
        vm.editFeed(id, "Renamed", 0xFF00AA00.toInt())
        Host.idleUntil { vm.feeds.singleOrNull()?.name == "Renamed" }
        // A colour edit changes the colour of the instances the widget reads.
        assertEquals(0xFF00AA00.toInt(), FeedRepository.instances(app, week).single().calendarColor)
        vm.setFeedShown(id, false)
        Host.idleUntil { vm.feeds.singleOrNull()?.enabled == false }
        // Hiding a feed removes its instances, but the next two lines show its cache file is kept.
        assertTrue(FeedRepository.instances(app, week).isEmpty())
        val cache = FeedRepository.cacheFile(app, id)
        assertTrue(cache.exists())
        vm.removeFeed(id)
        Host.idleUntil { vm.feeds.isEmpty() }
        assertTrue(FeedRepository.feeds(app).isEmpty())
        // Removing the feed deletes its cache file as well as its stored entry.
        assertFalse(cache.exists())
    }

    private fun HttpExchange.reply(code: Int, body: String) {
        // The content length is the byte count, not the character count, so multi-byte characters
        // still match the declared length.
        val bytes = body.toByteArray()
        sendResponseHeaders(code, bytes.size.toLong())
        // Closing the body stream through use ends the exchange.
        responseBody.use { it.write(bytes) }
    }

    private fun ics(summary: String): String {
        // Formats UTC timestamps in the iCalendar basic form ending in Z.
        val fmt = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        // One day after now, truncated to the hour, so the event is in the future and inside week.
        // The event lasts one hour.
        val start = Instant.ofEpochMilli(System.currentTimeMillis()).plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS)
        return listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN", "X-WR-CALNAME:Team Calendar",
            "BEGIN:VEVENT", "UID:standup-1", "DTSTAMP:20240101T000000Z",
            "DTSTART:${fmt.format(start)}", "DTEND:${fmt.format(start.plus(1, ChronoUnit.HOURS))}",
            "SUMMARY:$summary", "END:VEVENT", "END:VCALENDAR",
        ).joinToString("\r\n", postfix = "\r\n")
    }

    companion object {
        /**
         * The ETag is sent with its surrounding double quotes, and If-None-Match has to match it
         * exactly, quotes included.
         */
        private const val ETAG = "\"v1\""
    }
}
