/*
 * Robolectric tests cover exporting the configuration screen's look as a JSON preset, optionally
 * with feeds, and importing it back. Each test opens ConfigActivity without a widget id and drains
 * its calendar-permission request. It then taps the export or import labels and answers the
 * document picker the screen started with a file in the cache directory. Results are read from the
 * latest toast, the written file, the view model's draft and feeds, and the stored settings and
 * feed list.
 */
package sk.galvira.agenda.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import sk.galvira.agenda.R
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.settings.ThemeMode
import sk.galvira.agenda.settings.VisualPreset
import sk.galvira.agenda.stubs.Host
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    @Before fun init() { initTestWorkManager() }

    private val app get() = Host.app
    /**
     * The controller of the last opened screen, kept so a test can destroy it before opening
     * another.
     */
    private var screen: ActivityController<ConfigActivity>? = null
    private val feedA = Feed(0, "A", "https://127.0.0.1:1/a.ics", 0xFF1E88E5.toInt())
    private val feedB = Feed(0, "B", "https://127.0.0.1:1/b.ics", 0xFF43A047.toInt())

    private fun open(): ConfigActivity {
        // No configure intent is given, so the screen runs without a widget id extra.
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().also { screen = it }.get()
        Host.idleUntil { activity.vm.draft != null && app.getString(R.string.export) in Host.screenTexts() }
        // Drains every pending started-for-result intent. The next one that answer reads is then
        // the document picker, not the calendar-permission request.
        while (shadowOf(activity).nextStartedActivityForResult != null) Unit   // the calendar-permission request
        return activity
    }

    /** Answers the document picker the screen just opened (of [action]) with [file], as the user would. */
    private fun answer(activity: ConfigActivity, action: String, file: File) {
        // Takes the next started-for-result intent and checks it is the expected picker before
        // returning RESULT_OK with the file's URI.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun tap(label: String) {
        Host.click(label)
        // Advances the main looper by 300 ms of fake time, so a dialog or recomposition caused by
        // the tap is in place before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))   // let the tap's changes compose
    }

    /**
     * When withFeeds is null, no feeds exist and no dialog appears. When it is true, the
     * include-feeds option is ticked; its label carries the feed count. When it is false, the
     * dialog is confirmed as it is.
     */
    private fun export(activity: ConfigActivity, file: File, withFeeds: Boolean? = null) {
        tap(app.getString(R.string.export))
        if (withFeeds != null) {   // feeds exist: the dialog asks first
            if (withFeeds) tap(app.getString(R.string.export_include_feeds, activity.vm.feeds.size))
            tap(app.getString(R.string.ok))
        }
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, file)
    }

    private fun import(activity: ConfigActivity, file: File) {
        tap(app.getString(R.string.import_button))
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, file)
    }

    /**
     * Writes text only when it is given. Without text, the file is just a path for export to
     * create.
     */
    private fun tmp(name: String, text: String? = null) =
        File(app.cacheDir, name).also { f -> text?.let { f.writeText(it) } }

    /**
     * Waits first, then asserts, so a timeout reports the toast that was last shown.
     */
    private fun awaitToast(text: String) {
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == text }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportWritesTheDraftLookAndAsksAboutFeedsOnlyWhenThereAreSome() {
        var activity = open()
        val plain = tmp("plain.json")
        export(activity, plain)
        awaitToast(app.getString(R.string.export_done))
        // The file must equal VisualPreset.toJson of the current draft.
        assertEquals(VisualPreset.toJson(activity.vm.draft!!), plain.readText())

        // The parent directory does not exist, so writing fails and export_failed must follow.
        export(activity, File(app.cacheDir, "missing-dir/x.json"))
        awaitToast(app.getString(R.string.export_failed))
        // The first screen is destroyed before a feed is added; the next screen then starts with
        // one feed.
        screen!!.pause().stop().destroy()

        runBlocking { FeedRepository.addImported(app, listOf(feedA)) }
        activity = open()
        // The feed list may arrive after the draft, so the test waits for it before the dialog is
        // expected.
        Host.idleUntil { activity.vm.feeds.size == 1 }
        val without = tmp("without.json")
        export(activity, without, withFeeds = false)
        awaitToast(app.getString(R.string.export_done))
        // Without feeds, the JSON must have no icsCalendars key at all.
        assertFalse(JSONObject(without.readText()).has("icsCalendars"))

        val with = tmp("with.json")
        export(activity, with, withFeeds = true)
        awaitToast(app.getString(R.string.export_done))
        // With feeds, VisualPreset.feeds must read back the single feed's URL.
        assertEquals(listOf(feedA.url), VisualPreset.feeds(with.readText()).map { it.url })
    }

    @Test
    fun importBringsTheExportedLookBackIntoTheDraftAndSaveStoresIt() {
        val activity = open()
        // Three fields get non-default values before export, so the import that follows has
        // something to restore.
        activity.vm.update { it.copy(themeMode = ThemeMode.LIGHT, rowColor = 0xFF123456.toInt(), widgetTransparency = 40) }
        val look = activity.vm.draft!!
        val file = tmp("look.json")
        export(activity, file)
        // Changed after export, so only the import can bring back the exported values.
        activity.vm.update { it.copy(themeMode = ThemeMode.DARK, rowColor = null, widgetTransparency = 100) }

        import(activity, file)
        awaitToast(app.getString(R.string.import_done))
        // The whole draft must equal the exported one, not just the three changed fields.
        assertEquals(look, activity.vm.draft)
        activity.save()
        Host.idleUntil { activity.isFinishing }
        // get() reads the persisted settings, proving save stored what the import put in the
        // draft.
        val stored = runBlocking { SettingsRepository(app).get() }
        assertEquals(listOf(ThemeMode.LIGHT, 0xFF123456.toInt(), 40), listOf(stored.themeMode, stored.rowColor, stored.widgetTransparency))
    }

    @Test
    fun importAddsOnlyTheFeedsThatAreNew() {
        // A is already stored and the file holds A and B. Only B is new, so the toast reports 1
        // and the order stays A, B.
        runBlocking { FeedRepository.addImported(app, listOf(feedA)) }
        val activity = open()
        import(activity, tmp("feeds.json", VisualPreset.toJson(AgendaSettings(), listOf(feedA, feedB))))
        awaitToast(app.getString(R.string.import_done_feeds, 1))
        assertEquals(listOf(feedA.url, feedB.url), FeedRepository.feeds(app).map { it.url })
        // The view model's feed list catches up with the repository after the import.
        Host.idleUntil { activity.vm.feeds.size == 2 }
        assertEquals(2, activity.vm.feeds.size)
    }

    @Test
    fun importOfAFileThatIsNotAPresetOrTooBigFailsAndLeavesTheDraft() {
        val activity = open()
        val before = activity.vm.draft
        val failed = app.getString(R.string.import_failed)
        // Inserting 70,000 spaces after the first brace keeps the JSON valid but makes the file
        // large; the test expects import to refuse it.
        val tooBig = VisualPreset.toJson(AgendaSettings(widgetTransparency = 7)).replace("{", "{" + " ".repeat(70_000))
        // Three cases: valid JSON that is not a preset, text that is not JSON, and an oversized
        // preset.
        for ((i, text) in listOf("""{"hello": "world"}""", "not json at all", tooBig).withIndex()) {
            // Counting toasts before each import makes the wait need a new toast, not the failure
            // toast left by the previous case.
            val toasts = ShadowToast.shownToastCount()
            import(activity, tmp("bad$i.json", text))
            Host.idleUntil { ShadowToast.shownToastCount() > toasts }
            assertEquals("case $i", failed, ShadowToast.getTextOfLatestToast())
            assertEquals(before, activity.vm.draft)
        }
    }
}
