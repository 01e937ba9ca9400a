/*
 * Robolectric tests cover the event detail screen for a subscribed calendar feed. Each test stores
 * one feed whose cache holds a generated iCalendar text, opens EventDetailActivity for a uid and
 * start time, and waits for expected texts on the composed screen. They check the event fields,
 * the HTML or plain description in a TextView with tappable links, the technical-data toggle, and
 * the map and source buttons with their no-app toast. They also check the messages for a removed
 * feed and for an unknown uid. Taps go through a local helper that searches the Compose semantics
 * trees of every window root, while the description is read from the single Android TextView.
 */
package sk.galvira.agenda.ui

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.galvira.agenda.R
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.logic.DetailFormat
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.stubs.Host
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class EventDetailTest {
    @Before fun init() { initTestWorkManager() }

    /**
     * A getter, so each access reads Host.app when it is used.
     */
    private val ctx get() = Host.app
    /**
     * The event starts tomorrow at a whole hour, so it lies in the future and its instant has no
     * fractional seconds.
     */
    private val start = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS)
    /**
     * Removing dashes and colons turns the ISO instant into the iCalendar UTC form. For example,
     * "...T10:00:00Z" becomes "...T100000Z"; ISO_INSTANT always prints the seconds, so the result
     * has six time digits.
     */
    private val stamp = start.toString().replace("-", "").replace(":", "")

    /**
     * Builds one event with the fixed uid ev-1, a span of 90 minutes, a location and a URL.
     * trimIndent removes the template's indentation, and the lines are then joined with CRLF as
     * iCalendar uses. The summary and description are inserted exactly as given, so an empty
     * summary gives a blank title.
     */
    private fun ics(summary: String, description: String) = """
        BEGIN:VCALENDAR
        VERSION:2.0
        PRODID:-//test//EN
        BEGIN:VEVENT
        UID:ev-1
        DTSTAMP:$stamp
        DTSTART:$stamp
        DTEND:${start.plus(90, ChronoUnit.MINUTES).toString().replace("-", "").replace(":", "")}
        SUMMARY:$summary
        LOCATION:Main Square 1
        DESCRIPTION:$description
        URL:https://example.org/event
        END:VEVENT
        END:VCALENDAR
    """.trimIndent().replace("\n", "\r\n")

    /** A cached feed with one event (no network); returns the feed. */
    private fun cachedFeed(ics: String, lastSuccess: Long? = null): Feed = runBlocking {
        // The feed is added with id 0, and the repository gives it its real id, which is why the
        // feed is read back with single().
        FeedRepository.addImported(ctx, listOf(Feed(0, "Club", "https://example.org/club.ics", 0xFF43A047.toInt())))
        val feed = FeedRepository.feeds(ctx).single()
        // A lastSuccess of null means the feed never synced; the dash test depends on that.
        FeedRepository.update(ctx, feed.id) { it.copy(lastSuccess = lastSuccess) }
        // The cached ICS text is what the screen parses, so no network is involved.
        FeedRepository.writeCache(ctx, feed.id, ics)
        FeedRepository.feeds(ctx).single()
    }

    /**
     * The end is begin plus 5_400_000 ms, which is 90 minutes and matches DTEND.
     */
    private fun open(feed: Feed, uid: String, begin: Long): Activity =
        Robolectric.buildActivity(
            EventDetailActivity::class.java,
            EventDetailActivity.intent(ctx, feed.calendarId, uid, begin, begin + 5_400_000),
        ).setup().get()

    /**
     * Waits until some text contains the fragment, then takes a fresh snapshot of all texts.
     */
    private fun awaitText(text: String): List<String> {
        Host.idleUntil { Host.screenTexts().any { it.contains(text) } }
        return Host.screenTexts()
    }

    @Test
    fun cachedFeedEventShowsDetailOpensMapAndToastsWithoutApp() {
        // One hour before now, so the feed note shows a real date and time instead of a dash.
        val synced = System.currentTimeMillis() - 3_600_000
        val feed = cachedFeed(
            ics("Board meeting", "<p>Bring <b>shoes</b> and see <a href=\"https://example.org/info\">info</a></p>"),
            synced,
        )
        // find returns a pair, and its second element is the occurrence. Its begin and end are
        // used to build the expected "when" text.
        val occ = FeedRepository.find(ctx, feed.id, "ev-1", start.toEpochMilli())!!.second!!
        val activity = open(feed, "ev-1", occ.begin)
        val texts = awaitText("Board meeting")
        // Called with allDay false, English, the device's 24-hour setting and the system zone, so
        // the expected text is built the same way the screen builds it.
        val whenText = DetailFormat.whenText(
            occ.begin, occ.end, false, Language.EN, DateFormat.is24HourFormat(activity),
            ZoneId.systemDefault(), ctx.getString(R.string.all_day),
        )
        // The sync time is formatted with the platform's date and time formats joined by a space,
        // which is the form the feed note must show.
        val updated = DateFormat.getDateFormat(activity).format(synced) + " " + DateFormat.getTimeFormat(activity).format(synced)
        for (t in listOf("Club", "Board meeting", whenText, "Main Square 1", ctx.getString(R.string.detail_open_map),
            ctx.getString(R.string.detail_open_source), ctx.getString(R.string.detail_feed_note, updated))) {
            assertTrue("$t in $texts", t in texts)
        }

        // The HTML description is a TextView with its tags rendered and its <a> link tappable.
        val description = textViews(activity.window.decorView).single()
        // The tags must be rendered away, leaving plain text. Only the start is checked, so
        // anything after it is not pinned down.
        assertTrue(description.text.toString(), description.text.toString().startsWith("Bring shoes and see info"))
        val links = (description.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }
        assertTrue(links.map { it.url }.toString(), links.any { it.url == "https://example.org/info" })
        // LinkMovementMethod is what makes the URL spans respond to taps.
        assertTrue(description.movementMethod is LinkMovementMethod)

        // Technical data opens on tap.
        assertFalse(texts.any { it.contains("allDay=") })
        click(ctx.getString(R.string.detail_tech_show))
        // The technical text must include allDay=false and begin= followed by the start instant in
        // ISO form.
        assertTrue(awaitText("allDay=false").any { it.contains("begin=$start") })

        // The map button starts a geo: view of the place.
        click(ctx.getString(R.string.detail_open_map))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The location is percent-encoded into a geo: query with 0,0 coordinates, so spaces become
        // %20.
        assertEquals("geo:0,0?q=Main%20Square%201", started.data.toString())

        // With no app for a link, the source link gives the toast instead of crashing.
        shadowOf(Host.app).checkActivities(true)
        click(ctx.getString(R.string.detail_open_source))
        assertEquals(ctx.getString(R.string.detail_no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removedFeedShowsFeedMissing() {
        val feed = cachedFeed(ics("Board meeting", "x"))
        // The activity is then opened with the stale Feed object, whose id no longer exists.
        runBlocking { FeedRepository.remove(ctx, feed.id) }
        open(feed, "ev-1", start.toEpochMilli())
        val texts = awaitText(ctx.getString(R.string.detail_feed_missing))
        assertTrue(texts.toString(), ctx.getString(R.string.detail_feed_missing) in texts)
        // Neither the feed name nor the event title may appear once the feed is gone.
        assertFalse(texts.toString(), "Club" in texts || "Board meeting" in texts)
    }

    @Test
    fun unknownUidShowsFeedRowAndOccurrenceMissing() {
        val feed = cachedFeed(ics("Board meeting", "x"))
        // The feed exists but the uid does not, so the feed row stays and the occurrence message
        // replaces the event.
        open(feed, "no-such-uid", start.toEpochMilli())
        val texts = awaitText(ctx.getString(R.string.detail_missing))
        assertTrue(texts.toString(), "Club" in texts && ctx.getString(R.string.detail_missing) in texts)
        assertFalse(texts.toString(), "Board meeting" in texts)
    }

    @Test
    fun blankTitleShowsDashAndPlainDescriptionIsLinkified() {
        // An empty SUMMARY and a plain description whose "<3" would be a broken tag if the text
        // were read as HTML.
        val feed = cachedFeed(ics("", "Tickets at https://example.org/tickets <3"))
        val activity = open(feed, "ev-1", start.toEpochMilli())
        // The em dash stands for the blank title.
        val texts = awaitText("\u2014")
        assertTrue(texts.toString(), "\u2014" in texts)
        val description = textViews(activity.window.decorView).single()
        // The text is kept exactly as given, including "<3", so a plain description is not treated
        // as HTML.
        assertEquals("Tickets at https://example.org/tickets <3", description.text.toString())
        val links = (description.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java) }
        // Only the URL becomes a link; "<3" after it stays outside the span.
        assertEquals(listOf("https://example.org/tickets"), links.map { it.url })
        // The feed never synced: the sync line shows a dash.
        assertTrue(texts.toString(), ctx.getString(R.string.detail_feed_note, "\u2014") in texts)
    }

    /**
     * Walks the view tree depth-first and collects TextViews; Compose content is not a TextView,
     * so it never appears here.
     */
    private fun textViews(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the clickable Compose node that shows [text], as a user would. */
    private fun click(text: String) {
        // Depth-first search for the first node whose Text contains exactly this string and which
        // has an OnClick action. A parent is checked before its children.
        fun find(n: SemanticsNode): SemanticsNode? =
            n.takeIf { n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true &&
                n.config.getOrNull(SemanticsActions.OnClick) != null }
                ?: n.children.firstNotNullOfOrNull { find(it) }
        // mRoots is a private field of WindowManagerGlobal, read by reflection to reach the root
        // of every open window.
        @Suppress("UNCHECKED_CAST")
        val roots = WindowManagerGlobal.getInstance().let { wmg ->
            wmg.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(wmg) as List<ViewRootImpl>
        }
        // firstNotNullOf throws when no clickable node shows the text, so the test fails at the
        // tap itself.
        val node = roots.mapNotNull { it.view }.flatMap { Host.composeRoots(it) }
            .firstNotNullOf { find(it.semanticsOwner.rootSemanticsNode) }
        // Invoking the OnClick action runs the handler a tap would run; action!! throws if the
        // node's action is null.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        Host.idleUntil(2_000) { true }
    }
}
