/*
 * Robolectric tests drive the widget configuration screen through its view model and the texts it
 * shows. Each test opens ConfigActivity with a configure intent and waits until the draft is
 * loaded and the screen has text. It then changes the draft or taps labels through Host, and
 * checks the activity result, the stored settings, the diagnostic log or the intent the screen
 * started. Saving must return RESULT_OK with the widget id and store the draft, while cancelling
 * must return RESULT_CANCELED and leave the stored value as it was.
 */
package sk.galvira.agenda.ui

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sk.galvira.agenda.R
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.initTestWorkManager
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.SettingsRepository
import sk.galvira.agenda.stubs.Host

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    @Before fun init() { initTestWorkManager() }

    /**
     * Sends ACTION_APPWIDGET_CONFIGURE with the widget id extra (7 by default) and runs the
     * activity through setup to the resumed state. Tests that call vm.update right after this rely
     * on the draft already being non-null.
     */
    private fun open(widgetId: Int = 7): ActivityController<ConfigActivity> {
        val c = Robolectric.buildActivity(
            ConfigActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
        ).setup()
        // Both conditions are needed. Waiting on the draft alone could let a test tap before the
        // compose tree has any text, and waiting on texts alone could leave the draft still null.
        Host.idleUntil { c.get().vm.draft != null && Host.screenTexts().isNotEmpty() }
        return c
    }

    /**
     * Formats a string resource with its arguments through the application, so an expected text is
     * built from the same resource the screen uses.
     */
    private fun string(id: Int, vararg args: Any) = Host.app.getString(id, *args)

    @Test
    fun saveStoresTheDraftRedrawsAndReturnsOk() {
        val activity = open().get()
        // C3: a change of the draft shows at once in the preview and in the dropdown.
        activity.vm.update { it.copy(days = 14) }
        // With days set to 14 and nothing saved yet, the header must already read header_next_days
        // formatted with 14, and the dropdown must read days_option with 14.
        Host.idleUntil { string(R.string.header_next_days, 14) in Host.screenTexts() }
        assertTrue(Host.screenTexts().toString(), string(R.string.days_option, 14) in Host.screenTexts())

        // The wait that follows covers any work between the tap and the activity finishing.
        Host.click(string(R.string.action_save))
        Host.idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent must carry back the same widget id the screen was opened with, here 7.
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // getBlocking reads the persisted settings, so 14 here shows the draft was written and not
        // only displayed.
        assertEquals(14, SettingsRepository(Host.app).getBlocking().days)
        // Saving must also log a refresh with the reason 'settings saved'; this log line is how
        // the test sees that a redraw was requested.
        assertTrue(DiagLog.read(Host.app), "refresh 'settings saved'" in DiagLog.read(Host.app))

        // The value comes back when the screen opens again.
        open()
        // The newly opened screen builds its draft from storage, so it shows 14 days again.
        assertTrue(Host.screenTexts().toString(), string(R.string.header_next_days, 14) in Host.screenTexts())
    }

    @Test
    fun cancelLeavesWithoutSaving() {
        // Widget id 9 differs from the default, so the result check shows the id comes from the
        // intent and is not a fixed value.
        val activity = open(widgetId = 9).get()
        activity.vm.update { it.copy(days = 30) }
        Host.click(string(R.string.action_cancel))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(9, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The stored days stay at 7, the value the repository held before, because cancelling
        // drops the draft with 30 days.
        assertEquals(7, SettingsRepository(Host.app).getBlocking().days)
    }

    @Test
    fun calendarAccessIsAskedForThenRefusalOffersAppSettingsAndGrantListsCalendars() {
        Host.installCalendarProvider()
        val visible = Host.addCalendar("Work", 0xFF1E88E5.toInt())
        // Archive is marked not visible. It must still be listed, but it is left out of the
        // default selection.
        val hidden = Host.addCalendar("Archive", 0xFF757575.toInt(), visible = false)
        val activity = open().get()
        // Opening without a grant makes the screen request permissions; the last request is read
        // back so the test can answer it by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_CALENDAR in request.requestedPermissions)

        // Calling onRequestPermissionsResult with PERMISSION_DENIED acts as the user refusing the
        // request.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        Host.idleUntil { string(R.string.permission_open_settings) in Host.screenTexts() }
        Host.click(string(R.string.permission_open_settings))
        // After a refusal, the card's button must start the app details screen in the system
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Granted in the app settings, then asked again from the card: the grant comes back at once.
        Host.grantCalendarAccess()
        Host.click(string(R.string.permission_grant))
        Host.idleUntil { "Archive" in Host.screenTexts() }
        assertTrue(Host.screenTexts().toString(), Host.screenTexts().containsAll(listOf("Work", "Archive")))
        // Default selection: the visible calendars.
        assertEquals(setOf(visible), activity.vm.draft!!.selectedCalendarIds)
        // Toggling from no stored selection starts from the visible ones.
        activity.vm.update { it.copy(selectedCalendarIds = null) }
        // With the selection reset to null, turning on the hidden calendar must give {visible,
        // hidden}. Toggling therefore starts from the default visible set, not from an empty set.
        activity.vm.toggleCalendar(hidden, true)
        assertEquals(setOf(visible, hidden), activity.vm.draft!!.selectedCalendarIds)
    }

    @Test
    fun versionCardShowsTheInstalledVersionAndOpensTheUpdatePage() {
        val activity = open().get()
        assertTrue(Host.screenTexts().toString(), string(R.string.version_installed, "1.0") in Host.screenTexts())
        Host.click(string(R.string.check_for_updates))
        // Only the action and the https scheme of the started intent are checked, not the full
        // address.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https", started.data?.scheme)
    }

    @Test
    fun anotherLanguageIsStoredAndTheScreenComesBackInIt() {
        // What the language dropdown calls with the chosen language.
        open().get().changeLanguage(Language.SK)
        // Texts in the new language appear only once the screen is rebuilt, so the test waits for
        // one of them before it reads storage.
        Host.idleUntil { "Uložiť" in Host.screenTexts() }
        assertEquals(Language.SK, SettingsRepository(Host.app).getBlocking().language)
        // The header keeps the default 7 days, because only the language changed.
        assertTrue(Host.screenTexts().toString(), "Najbližších 7 dní" in Host.screenTexts())
    }
}
