/*
 * Checks that the app starts as AgendaApp and that the settings activity shows its preview built
 * from sample events.
 */
package sk.galvira.agenda

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.stubs.Host
import sk.galvira.agenda.ui.ConfigActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndSettingsScreenShowsPreviewWithSampleEvents() {
        assertTrue(Host.app is AgendaApp)
        Robolectric.buildActivity(ConfigActivity::class.java).setup()
        val sample = Host.app.getString(R.string.sample_event_2)
        // The preview fills in after setup returns, so the test idles until the sample text is on
        // screen.
        Host.idleUntil { sample in Host.screenTexts() }
        val texts = Host.screenTexts()
        assertTrue(texts.toString(), sample in texts)
        // The hint appears only while the calendar permission is missing.
        assertTrue(texts.toString(), Host.app.getString(R.string.preview_sample_hint) in texts)
        assertTrue(texts.toString(), Host.app.getString(R.string.header_next_days, 7) in texts)
    }
}
