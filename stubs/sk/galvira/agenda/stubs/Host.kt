/*
 * The host's side of the phone for the start and the tests under Robolectric: the calendar
 * provider stand-in with its data, the calendar permission, a widget placed on the launcher, and
 * readers for what a screen or a widget shows.
 */
package sk.galvira.agenda.stubs

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.galvira.agenda.widget.AgendaWidgetReceiver
import java.time.Duration

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val awm: AppWidgetManager get() = AppWidgetManager.getInstance(app)
    private val widgetProvider: ComponentName get() = ComponentName(app, AgendaWidgetReceiver::class.java)

    fun installCalendarProvider(): CalendarProviderStub =
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)

    fun grantCalendarAccess() = shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)

    fun addCalendar(name: String, color: Int, visible: Boolean = true, account: String = "me@example.org"): Long {
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.ACCOUNT_NAME, account)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
            put(CalendarContract.Calendars.CALENDAR_COLOR, color)
            put(CalendarContract.Calendars.VISIBLE, if (visible) 1 else 0)
        }
        return app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
    }

    fun addEvent(
        calendarId: Long, title: String, begin: Long, end: Long, allDay: Boolean = false, location: String? = null,
    ): Long {
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.EVENT_LOCATION, location)
            put(CalendarContract.Events.DTSTART, begin)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
        }
        return app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
    }

    /** What the launcher does when the user places a widget: bind an id, then send the update. */
    fun placeWidget(id: Int) {
        val info = AppWidgetProviderInfo().apply {
            provider = widgetProvider; minWidth = 300; minHeight = 400
        }
        shadowOf(awm).addInstalledProvider(info)
        shadowOf(awm).bindAppWidgetId(id, widgetProvider)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(widgetProvider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
    }

    /** Moves the main looper's clock on in small steps until [done] holds or the time is up. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** The texts of the view the last RemoteViews for widget [id] built. */
    fun widgetTexts(id: Int): List<String> = shadowOf(awm).getViewFor(id)?.let { textViews(it) } ?: emptyList()

    /** Waits until widget [id] shows [text]; returns what it shows. */
    fun awaitWidgetText(id: Int, text: String, timeoutMs: Long = 15_000): List<String> {
        idleUntil(timeoutMs) { widgetTexts(id).any { it.contains(text) } }
        return widgetTexts(id)
    }

    fun textViews(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is TextView && v.visibility == View.VISIBLE) out += v.text.toString()
        // A widget's list keeps its rows in the adapter the RemoteViews set, not in laid-out children.
        if (v is AdapterView<*>) v.adapter?.let { a -> for (i in 0 until a.count) textViews(a.getView(i, null, v), out) }
        else if (v is ViewGroup) for (i in 0 until v.childCount) textViews(v.getChildAt(i), out)
        return out
    }

    /** Every Compose text on every window (dialogs are windows of their own). */
    fun screenTexts(): List<String> =
        composeRootsOnScreen().flatMap { semanticsTexts(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** Taps the Compose element (merged with its children) whose text or description is [label]. */
    fun click(label: String) {
        val node = composeRootsOnScreen().map { it.semanticsOwner.rootSemanticsNode }
            .firstNotNullOfOrNull { findNode(it, label) } ?: error("nothing to tap labelled '$label' in ${screenTexts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun findNode(n: SemanticsNode, label: String): SemanticsNode? {
        val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (label in texts && n.config.getOrNull(SemanticsActions.OnClick) != null) return n
        return n.children.firstNotNullOfOrNull { findNode(it, label) }
    }

    private fun composeRootsOnScreen(): List<ViewRootForTest> {
        val wmg = WindowManagerGlobal.getInstance()
        val roots = (wmg.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(wmg) as List<*>)
            .mapNotNull { (it as android.view.ViewRootImpl).view }
        return roots.flatMap { composeRoots(it) }
    }

    /** The Compose roots under [v]. */
    fun composeRoots(v: View, out: MutableList<ViewRootForTest> = mutableListOf()): List<ViewRootForTest> {
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoots(v.getChildAt(i), out)
        return out
    }

    private fun semanticsTexts(n: SemanticsNode, out: MutableList<String> = mutableListOf()): List<String> {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.children.forEach { semanticsTexts(it, out) }
        return out
    }
}
