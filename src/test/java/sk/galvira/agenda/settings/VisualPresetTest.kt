/*
 * Tests VisualPreset export and import of the widget's look as JSON tagged with a format marker.
 * Importing applies only look fields onto existing settings, and keeps days, language and selected
 * calendars. It drops the alpha channel from colours, leaves malformed colours unset, and clamps
 * percentages and font size. It also reads older font-size fields by file version. Feeds are
 * exported in an array and come back without their sync state.
 */
package sk.galvira.agenda.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.feeds.Feed

// org.json is only present under Robolectric in this build.
@RunWith(RobolectricTestRunner::class)
class VisualPresetTest {
    /**
     * Non-look settings that an import has to leave as they are.
     */
    private val base = AgendaSettings(days = 3, language = Language.SK, selectedCalendarIds = setOf(4L))
    /**
     * The format field without which apply gives null.
     */
    private val head = "\"format\":\"sk.galvira.agenda.visual\""
    /**
     * Wraps raw fields in an object with the format marker; the non-null assertion fails the test
     * if apply rejects it.
     */
    private fun apply(fields: String) = VisualPreset.apply("{$head,$fields}", base)!!

    @Test
    fun exportThenImportCarriesTheLookOnly() {
        val look = AgendaSettings(
            emptyDays = EmptyDaysMode.ALL_DAYS, rowLayout = RowLayout.TIME_BELOW, fontChoice = FontChoice.MONOSPACE,
            fontSizePercent = 175, themeMode = ThemeMode.LIGHT, widgetTransparency = 40, widgetCorners = CornerStyle.PILL,
            eventGap = EventGap.NORMAL, groupInCard = false, showSettingsIcon = false, rowColor = 0xFF123456.toInt(),
            rowTransparency = 10, textColor = null, rowPadding = RowPadding.COMPACT, rowCorners = CornerStyle.SQUARE,
            rowMarker = ColorMarker.BAR, highlightEnabled = false, highlightColor = 0xFF00000A.toInt(),
            highlightTransparency = 0, currentTextColor = 0xFFABCDEF.toInt(), currentPadding = RowPadding.SPACIOUS,
            currentCorners = CornerStyle.ROUND, currentMarker = ColorMarker.NONE,
        )
        // The imported result equals the look, except for the three fields kept from base.
        val expected = look.copy(days = 3, language = Language.SK, selectedCalendarIds = setOf(4L))
        // A full round trip: toJson then apply onto base.
        assertEquals(expected, VisualPreset.apply(VisualPreset.toJson(look), base))
    }

    @Test
    fun coloursDropAlphaAndMalformedOnesAreUnset() {
        val json = VisualPreset.toJson(base.copy(rowColor = 0x80FF0000.toInt()))
        // A colour exported with alpha 0x80 comes back fully opaque.
        assertEquals(0xFFFF0000.toInt(), VisualPreset.apply(json, base)!!.rowColor)
        // The lowercase six-digit hex is accepted, the five-digit value is too short, and G is not
        // hex.
        val s = apply("\"rowColor\":\"#1a2b3c\",\"textColor\":\"#12345\",\"highlightColor\":\"#GGGGGG\"")
        assertEquals(0xFF1A2B3C.toInt(), s.rowColor)
        assertNull(s.textColor)
        assertNull(s.highlightColor)
        // A colour field missing from the JSON also comes back null here.
        assertNull(s.currentTextColor)
    }

    @Test
    fun percentsAndFontSizeAreClampedAndOldFilesGetSmallFont() {
        val s = apply("\"version\":3,\"widgetTransparency\":150,\"rowTransparency\":-5,\"fontSizePercent\":123")
        // 150 is clamped to 100 and -5 to 0; a font size of 123 becomes 125.
        assertEquals(listOf(100, 0, 125), listOf(s.widgetTransparency, s.rowTransparency, s.fontSizePercent))
        // The font size is capped at 200.
        assertEquals(200, apply("\"version\":3,\"fontSizePercent\":999").fontSizePercent)
        // No fontSizePercent: version < 2 (or none) → Small; newer files may carry the old enum name.
        assertEquals(FontSize.SMALL.percent, apply("\"version\":1,\"fontSize\":\"LARGE\"").fontSizePercent)
        // A file with no version counts as older than 2 and gets Small.
        assertEquals(FontSize.SMALL.percent, apply("\"themeMode\":\"LIGHT\"").fontSizePercent)
        // From version 2 on, the old fontSize enum name is read when fontSizePercent is missing.
        assertEquals(FontSize.LARGE.percent, apply("\"version\":2,\"fontSize\":\"LARGE\"").fontSizePercent)
        // Version 3 with no font fields keeps base's size.
        assertEquals(base.fontSizePercent, apply("\"version\":3").fontSizePercent)
    }

    @Test
    fun foreignJsonIsRejectedAndFeedsAreReadFromTheArray() {
        // Valid JSON with another format is rejected, as is text that is not JSON.
        assertNull(VisualPreset.apply("{\"format\":\"other\"}", base))
        assertNull(VisualPreset.apply("not json", base))

        // A disabled feed with a half-transparent colour and sync state: a last success time, an
        // error and an ETag.
        val feed = Feed(7, "Work", "https://example.org/a.ics", 0x80112233.toInt(), enabled = false,
            lastSuccess = 5, error = "HTTP", etag = "e")
        val json = VisualPreset.toJson(base, listOf(feed))
        // The feed comes back with id, name, URL and enabled flag kept, an opaque colour, and the
        // constructor's defaults in place of the sync state.
        assertEquals(listOf(Feed(7, "Work", "https://example.org/a.ics", 0xFF112233.toInt(), enabled = false)),
            VisualPreset.feeds(json))
        // A file with another format yields no feeds instead of null.
        assertEquals(emptyList<Feed>(), VisualPreset.feeds(json.replace("sk.galvira.agenda.visual", "x")))
    }
}
