/*
 * Robolectric tests of the About dialog opened from the settings activity. openAbout taps the
 * control whose content description is the About string and waits for the licences title. nodes
 * collects merged Compose semantics nodes from every window through WindowManagerGlobal's private
 * root list, last window first, so the dialog's nodes come before the activity's. The first test
 * checks each section's text and that developer mode starts hidden. The second turns developer
 * mode on and uses its calendar report, test push and log clearing against a placed widget.
 */
package sk.galvira.agenda.ui

import android.content.Context
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.R
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.namedays.NameDayRepository
import sk.galvira.agenda.settings.NameDayCountry
import sk.galvira.agenda.stubs.Host

@RunWith(RobolectricTestRunner::class)
class AboutDialogTest {
    @Before fun init() { initTestWorkManager() }

    private val ctx get() = Host.app
    /**
     * A resource string, with format arguments if given.
     */
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)

    private fun openAbout() {
        // The built activity is not kept; its UI is reached only through the window roots.
        Robolectric.buildActivity(ConfigActivity::class.java).setup()
        // Waits until some window shows a node described by the About string.
        Host.idleUntil { s(R.string.about) in nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription) }.flatten() }
        tap { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(s(R.string.about)) == true }
        // Waits for the licences title, which shows that the dialog's content has been composed.
        Host.idleUntil { s(R.string.about_licenses_title) in Host.screenTexts() }
    }

    @Test
    fun aboutDialogFromSettingsShowsEverySection() {
        openAbout()
        val texts = Host.screenTexts()
        // The installed version is expected to read "1.0" in this build.
        val expected = listOf(
            s(R.string.version_installed, "1.0"),
            s(R.string.about_privacy_title), s(R.string.about_privacy_text),
            s(R.string.about_permissions_title), s(R.string.about_permissions_text),
            s(R.string.about_background_title), s(R.string.about_background_text),
            s(R.string.about_storage_title), s(R.string.about_storage_text),
            s(R.string.about_namedays_title),
            s(R.string.about_libraries_title), "Jetpack Glance 1.1.1", "BSD-3-Clause · ${s(R.string.about_lib_ical4j)}",
            "https://www.ical4j.org",
            s(R.string.about_tools_title), s(R.string.about_tools_text, KotlinVersion.CURRENT.toString()),
            s(R.string.about_icon_title), s(R.string.about_icon_text),
            s(R.string.about_dev_title), s(R.string.about_dev_toggle),
            s(R.string.about_licenses_title), "Apache-2.0", "BSD-3-Clause",
        ) + NameDayCountry.entries.map { c ->
            NameDayRepository(ctx).current(c).let { s(R.string.about_namedays_line, it.country, it.version, it.source, it.license) }
        }
        // Each text is checked separately, and the failure message includes the whole screen.
        for (t in expected) assertTrue("$t in $texts", t in texts)
        // Developer mode is off by default: no developer section.
        assertFalse(texts.toString(), s(R.string.dev_log_title) in texts)
    }

    @Test
    fun developerSectionReportsPushesAndClears() {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        Host.addCalendar("Work", 0xFF1E88E5.toInt())
        // A widget with id 7 is placed first, so the report and the test push have a widget to
        // reach.
        Host.placeWidget(7)
        val header = s(R.string.header_next_days, 7)
        // Waits until the widget has drawn its header for seven days.
        Host.awaitWidgetText(7, header)
        openAbout()

        // The switch turns developer mode on and remembers it.
        tap { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // The developer section appears as soon as the switch is on.
        Host.idleUntil { s(R.string.dev_log_title) in Host.screenTexts() }
        // The on state is stored in the "developer" shared preferences under "enabled".
        assertTrue(ctx.getSharedPreferences("developer", Context.MODE_PRIVATE).getBoolean("enabled", false))

        tapText(s(R.string.dev_calendar_report))
        // The report starts with the number of calendars on the phone, here the one calendar added
        // above.
        Host.idleUntil { Host.screenTexts().any { it.startsWith("calendars in the phone: 1") } }
        val report = Host.screenTexts().firstOrNull { it.startsWith("calendars in the phone") }
        // The calendar's line shows its quoted name, a LOCAL marker, and the markers sel and vis.
        assertTrue(report.toString(), report != null && "\"Work\" LOCAL sel vis" in report)

        tapText(s(R.string.dev_plain_test))
        // The test push makes the widget show a line that starts with "AgendaWidget test".
        val pushed = Host.awaitWidgetText(7, "AgendaWidget test")
        assertTrue(pushed.toString(), pushed.any { it.startsWith("AgendaWidget test") })
        // The log shows newest first.
        val log = Host.screenTexts().firstOrNull { "plain test: 1 widget(s) w7" in it }
        // The log entry holding the push summary has the sent-to-w7 line first, so entries are
        // listed newest first.
        assertTrue(log.toString(), log != null && log.lines()[0].endsWith("plain test sent to w7"))

        tapText(s(R.string.dev_clear_log))
        Host.idleUntil { s(R.string.dev_log_empty) in Host.screenTexts() }
        assertTrue(Host.screenTexts().toString(), s(R.string.dev_log_empty) in Host.screenTexts())
        // Clearing empties the stored log as well as the screen.
        assertEquals("", DiagLog.read(ctx))
    }

    /** Merged semantics nodes of every window (the dialog is a window of its own), last window first. */
    private fun nodes(): List<SemanticsNode> {
        val wmg = WindowManagerGlobal.getInstance()
        // mRoots is read by reflection and cast without a check.
        @Suppress("UNCHECKED_CAST")
        val roots = wmg.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(wmg) as List<ViewRootImpl>
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Reversed so the newest window, the dialog, is searched first.
        return roots.reversed().mapNotNull { it.view }.flatMap { Host.composeRoots(it) }
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun tap(match: (SemanticsNode) -> Boolean) {
        // The first node that is clickable and matches wins, so the window order decides which
        // match is tapped.
        val node = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && match(it) }
        // Invokes the semantics click action directly instead of sending touch events.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        Host.idleUntil(300) { false }
    }

    /**
     * Matches a clickable node whose own merged text equals the given string exactly.
     */
    private fun tapText(text: String) = tap { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
}
