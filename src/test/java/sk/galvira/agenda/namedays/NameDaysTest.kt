/*
 * Robolectric tests for name days as seen by the user: rows in a placed widget, and the settings
 * screen's switch, country choice and preview. setUp installs a fake calendar provider with one
 * calendar and stores settings; nameDay picks a date in the coming week on which both bundled
 * lists have names. tapSwitchOf reaches into the window manager's root views to find Compose
 * semantics nodes and invokes a switch's click action directly. Both tests check that each
 * country's names appear under a label that ends in its code.
 */
package sk.galvira.agenda.namedays

import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.galvira.agenda.R
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.NameDayCountry
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.stubs.Host
import sk.galvira.agenda.ui.ConfigActivity
import sk.galvira.agenda.widget.RowItem
import sk.galvira.agenda.widget.WidgetBody
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NameDaysTest {
    @Before fun init() { initTestWorkManager() }

    private val app get() = Host.app
    /**
     * Label text followed by the country code in parentheses, such as "(SK)".
     */
    private fun label(code: String) = "${app.getString(R.string.name_day_label)} ($code)"

    /** The first shown day (of 7) on which both bundled lists have names, with the SK and CZ names as shown. */
    private fun nameDay(): Triple<LocalDate, String, String> {
        val repo = NameDayRepository(app)
        // Fails with NoSuchElementException if no day in the seven has names in both lists.
        return (0L..6L).map { LocalDate.now().plusDays(it) }.map { d ->
            Triple(d, repo.current(NameDayCountry.SK).namesFor(d).joinToString(", "),
                repo.current(NameDayCountry.CZ).namesFor(d).joinToString(", "))
        }.first { it.second.isNotEmpty() && it.third.isNotEmpty() }
    }

    /** A calendar with access granted, and settings (stored, default otherwise) that show it with [countries]' name days. */
    private fun setUp(countries: Set<NameDayCountry>): Long {
        Host.installCalendarProvider()
        Host.grantCalendarAccess()
        val cal = Host.addCalendar("Work", 0xFF1E88E5.toInt())
        // Name days start enabled only when more than one country is given, so the single-country
        // call in the settings test starts with them off and the switch turns them on.
        val settings = AgendaSettings(selectedCalendarIds = setOf(cal), nameDaysEnabled = countries.size > 1, nameDaysCountries = countries)
        // Saved before the widget or activity is created, so they read these settings.
        runBlocking { SettingsRepository(app).save(settings) }
        return cal
    }

    /** Taps the switch of the settings row labelled [label] (the label is a sibling of the switch, not merged into it). */
    private fun tapSwitchOf(label: String) {
        val wmg = WindowManagerGlobal.getInstance()
        // WindowManagerGlobal's private mRoots field is read by reflection to reach every window's
        // root view, including dialogs.
        val roots = (wmg.javaClass.getDeclaredField("mRoots").apply { isAccessible = true }.get(wmg) as List<*>)
            .mapNotNull { (it as android.view.ViewRootImpl).view }.flatMap { Host.composeRoots(it) }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Uses the unmerged tree, where the label and the switch are separate nodes.
        val text = roots.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
        // Among the label's siblings, starting at the label, takes the first clickable node, so
        // the switch has to come after its label.
        text.parent!!.children.dropWhile { it.id != text.id }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))   // let the tap's changes compose
    }

    @Test
    fun widgetShowsALabelledNameDayRowPerCountry() {
        setUp(NameDayCountry.entries.toSet())
        val (_, sk, cz) = nameDay()

        // A device locale with its own digits (Arabic) still finds the bundled lists' days.
        val deviceLocale = Locale.getDefault()
        // A locale whose default digits are not ASCII; it is put back in finally so later tests
        // run with the original locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            Host.placeWidget(5)
            val texts = Host.awaitWidgetText(5, cz)
            // The four texts have to appear next to each other in this order: SK label, SK names,
            // CZ label, CZ names.
            assertTrue(texts.toString(), Collections.indexOfSubList(texts, listOf(label("SK"), sk, label("CZ"), cz)) >= 0)
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun settingsCardTurnsNameDaysOnAndThePreviewShowsThemBeforeTheOverflow() {
        val cal = setUp(setOf(NameDayCountry.SK))
        val (day, sk, cz) = nameDay()
        // One event more than the agenda's row cap puts a "+1 more" row on that day.
        val start = day.atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // 201 one-hour events at 20:00 local time on the chosen day.
        repeat(201) { Host.addEvent(cal, "Event $it", start, start + 3_600_000) }
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val vm = activity.vm
        // Waits for the draft settings, the calendar list and both name-day lists, so the switch
        // and preview have data.
        Host.idleUntil { vm.draft != null && vm.calendarsLoaded && vm.nameDayLists.size == 2 }

        tapSwitchOf(app.getString(R.string.name_days_show))
        // The tap changes the draft settings held by the view model.
        assertTrue(vm.draft!!.nameDaysEnabled)
        Host.click(app.getString(R.string.name_days_cz))
        // Choosing CZ adds it to SK, giving both countries.
        assertEquals(NameDayCountry.entries.toSet(), vm.draft!!.nameDaysCountries)
        // The screen shows the CZ label only once the CZ list is part of the preview.
        Host.idleUntil { label("CZ") in Host.screenTexts() }
        val screen = Host.screenTexts()
        assertTrue(screen.toString(), label("SK") in screen && label("CZ") in screen && cz in screen)

        // Builds the preview model straight from the draft settings, without a placed widget.
        val days = (vm.previewModel(activity, vm.draft!!).body as WidgetBody.Days).days
        // Fails unless exactly one day has event rows.
        val rows = days.single { d -> d.rows.any { it is RowItem.Event } }.rows
        // On that day both name-day rows come just before the "+1 more" overflow message. Their
        // third value is true only when the chosen day is today.
        assertEquals(
            listOf(
                RowItem.NameDay(label("SK"), sk, day == LocalDate.now()),
                RowItem.NameDay(label("CZ"), cz, day == LocalDate.now()),
                RowItem.Message(app.getString(R.string.more_events, 1)),
            ),
            rows.takeLast(3),
        )
    }
}
