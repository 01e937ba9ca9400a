package sk.galvira.agenda.settings

import org.json.JSONObject
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedJson

/**
 * Export / import of the **“widget vizuál”**, a JSON file carrying the look of the widget: font,
 * theme, widget, row and current-row styling, plus optionally the .ics calendar feeds.
 *
 * A `format` marker guards against importing an unrelated JSON. Unknown fields are ignored.
 * Missing ones mostly fall back to the current value; missing colours become unset.
 */
object VisualPreset {

    /** Suggested file name for the save dialog. */
    const val DEFAULT_FILE_NAME = "agenda-widget-vizual.json"

    const val MIME = "application/json"

    private const val FORMAT = "sk.galvira.agenda.visual"
    /**
     * Imports treat versions below 2 as having no font size and force Small, so this must stay at
     * 2 or more.
     */
    private const val VERSION = 3

    /**
     * Serialise the look of [s] (and, optionally, the [feeds]) to a JSON string.
     */
    fun toJson(s: AgendaSettings, feeds: List<Feed> = emptyList()): String = JSONObject().apply {
        // ── Optional snapshot of the .ics calendar feeds ───────────────────────────────────
        if (feeds.isNotEmpty()) put("icsCalendars", FeedJson.toJson(feeds, false))
        put("format", FORMAT)
        put("version", VERSION)
        // ── Exported appearance identity — layout, font, theme ─────────────────────────────
        put("emptyDays", s.emptyDays.name)
        put("rowLayout", s.rowLayout.name)
        put("fontChoice", s.fontChoice.name)
        // Clamped on export and again on import, so hand-edited values stay in range either way.
        put("fontSizePercent", FontSizePercent.clamp(s.fontSizePercent))
        put("themeMode", s.themeMode.name)
        // ── Exported widget look (transparency, corners, settings-icon option) ─────────────
        put("widgetTransparency", s.widgetTransparency)
        put("widgetCorners", s.widgetCorners.name)
        put("showSettingsIcon", s.showSettingsIcon)
        // ── Exported row colours / text style ──────────────────────────────────────────────
        putColor("rowColor", s.rowColor)
        put("rowTransparency", s.rowTransparency)
        putColor("textColor", s.textColor)
        put("rowPadding", s.rowPadding.name)
        put("rowCorners", s.rowCorners.name)
        put("highlightEnabled", s.highlightEnabled)
        putColor("highlightColor", s.highlightColor)
        put("highlightTransparency", s.highlightTransparency)
        // ── Exported highlighted (current) row ─────────────────────────────────────────────
        putColor("currentTextColor", s.currentTextColor)
        put("currentPadding", s.currentPadding.name)
        put("currentCorners", s.currentCorners.name)
        // ── Exported markers / divider ─────────────────────────────────────────────────────
        put("rowMarker", s.rowMarker.name)
        put("eventGap", s.eventGap.name)
        put("groupInCard", s.groupInCard)
        put("currentMarker", s.currentMarker.name)
    }.toString(2)

    /**
     * Pull the bundled calendar feeds out of a preset file (reads just the `icsCalendars` array).
     * Empty if the file isn’t a visual preset or is malformed.
     */
    fun feeds(json: String): List<Feed> {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        // optString gives "" for a missing marker, so JSON without it is rejected the same way as
        // malformed input.
        if (root.optString("format") != FORMAT) return emptyList()
        return FeedJson.fromJson(root.optJSONArray("icsCalendars"))
    }

    /**
     * Apply a preset onto [base]. Returns the resulting settings, or `null` if [json] isn’t a
     * recognised visual preset.
     */
    fun apply(json: String, base: AgendaSettings): AgendaSettings? {
        // JSONObject throws on malformed or non-object text, and runCatching turns that into null.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (root.optString("format") != FORMAT) return null

        // Colours use the same `#RRGGBB` encoding as `putColor`; alpha is re-stamped opaque.
        // An absent or malformed value yields null (unset colour).
        fun color(key: String): Int? {
            val hex = root.optString(key, "").trim().removePrefix("#")
            return if (hex.length == 6 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
                // Six hex digits fit in 24 bits, so OR-ing in the alpha byte gives an opaque ARGB
                // int, e.g. "1a2b3c" becomes 0xFF1A2B3C.
                hex.toLong(16).toInt() or 0xFF000000.toInt()
            } else null
        }
        // Transparency percent: absent ⇒ [default], always clamped to 0..100.
        fun percent(key: String, default: Int) = root.optInt(key, default).coerceIn(0, 100)

        return base.copy(
            emptyDays = root.enumOf("emptyDays", base.emptyDays),
            rowLayout = root.enumOf("rowLayout", base.rowLayout),
            fontChoice = root.enumOf("fontChoice", base.fontChoice),
            // Font size is a continuous percent exported as `fontSizePercent`. Without it, a
            // preset older than version 2 gets Small; a newer one may carry the old `fontSize`
            // enum name instead; otherwise the current size is kept.
            fontSizePercent = when {
                root.has("fontSizePercent") ->
                    FontSizePercent.clamp(root.optInt("fontSizePercent", base.fontSizePercent))
                // Reached only when fontSizePercent is absent. A file without a version counts as
                // version 1 and gets Small.
                root.optInt("version", 1) < 2 -> FontSize.SMALL.percent
                root.has("fontSize") ->
                    root.enumOf("fontSize", FontSize.SMALL).percent
                else -> base.fontSizePercent
            },
            themeMode = root.enumOf("themeMode", base.themeMode),
            widgetTransparency = percent("widgetTransparency", base.widgetTransparency),
            widgetCorners = root.enumOf("widgetCorners", base.widgetCorners),
            showSettingsIcon = root.optBoolean("showSettingsIcon", base.showSettingsIcon),
            rowColor = color("rowColor"),
            rowTransparency = percent("rowTransparency", base.rowTransparency),
            textColor = color("textColor"),
            rowPadding = root.enumOf("rowPadding", base.rowPadding),
            rowCorners = root.enumOf("rowCorners", base.rowCorners),
            rowMarker = root.enumOf("rowMarker", base.rowMarker),
            highlightEnabled = root.optBoolean("highlightEnabled", base.highlightEnabled),
            highlightColor = color("highlightColor"),
            highlightTransparency = percent("highlightTransparency", base.highlightTransparency),
            currentTextColor = color("currentTextColor"),
            currentPadding = root.enumOf("currentPadding", base.currentPadding),
            currentCorners = root.enumOf("currentCorners", base.currentCorners),
            currentMarker = root.enumOf("currentMarker", base.currentMarker),
            eventGap = root.enumOf("eventGap", base.eventGap),
            // Prefer the explicit `groupInCard` bool; without it, derive it from the
            // `eventGap` name being "NONE".
            groupInCard = when {
                // Without groupInCard, an absent eventGap reads as "", so the result is false
                // rather than the base value.
                root.has("groupInCard") -> root.optBoolean("groupInCard")
                else -> root.optString("eventGap") == "NONE"
            },
        )
    }

    // Colour as `#RRGGBB` (alpha dropped), or JSON null when unset.
    private fun JSONObject.putColor(key: String, color: Int?) {
        // Masking drops alpha and %06X pads to six digits, so 0x80FF0000 is written as "#FF0000"
        // and 0xFF00000A as "#00000A". On import, color() accepts exactly six hex digits.
        put(key, if (color != null) String.format("#%06X", color and 0xFFFFFF) else JSONObject.NULL)
    }

    // Enum by name: absent / unknown ⇒ keep [default] (the current setting).
    private inline fun <reified E : Enum<E>> JSONObject.enumOf(key: String, default: E): E {
        val name = optString(key, "")
        // Matching is by exact, case-sensitive constant name, so renaming an enum constant makes
        // older files fall back to the default for that key.
        return enumValues<E>().firstOrNull { it.name == name } ?: default
    }
}
