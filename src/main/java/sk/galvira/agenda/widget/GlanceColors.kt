/*
 * Wraps the light and dark ARGB ints from WidgetColors in Glance ColorProviders. Every themed
 * color goes through provider, so a mode forced through s.dark and following the system share one
 * code path. Any alpha is applied to the int before wrapping. Only fixed bypasses theming.
 */
package sk.galvira.agenda.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider

/**
 * Glance color providers (day/night) bundled with the current style + convenience builders.
 *
 * When `WidgetStyle.dark != null` the user explicitly chose a mode — render it statically
 * via a single-color ColorProvider. Only `dark == null` (follow system) uses the
 * day/night form that Glance resolves at render time.
 */
class GlanceColors(private val s: WidgetStyle) {

    /** Static when the user forced a mode, dynamic day/night provider when following the system. */
    private fun provider(light: Int, dark: Int): ColorProvider = when (s.dark) {
        null -> ColorProvider(day = Color(light), night = Color(dark))
        true -> ColorProvider(Color(dark))   // force dark
        false -> ColorProvider(Color(light)) // force light
    }

    /**
     * Computed once at construction from s.widgetTransparency, so a style change needs a new
     * GlanceColors instance. Both variants get the same opacity.
     */
    val widgetBg = provider(
        WidgetColors.withAlpha(WidgetColors.widgetBg(dark = false), WidgetColors.opacity(s.widgetTransparency)),
        WidgetColors.withAlpha(WidgetColors.widgetBg(dark = true), WidgetColors.opacity(s.widgetTransparency)),
    )

    /** Day card: the ordinary row fill. */
    val cardBg = provider(WidgetColors.cardBackground(s, dark = false), WidgetColors.cardBackground(s, dark = true))

    /** Line between the rows of a card: faint text colour, or nothing without dividers. */
    val divider = text(WidgetColors.dividerAlpha(s))

    /**
     * The base color depends on both the mode and s.textColor, and the default alpha of 1f passes
     * it through to withAlpha unchanged.
     */
    fun text(alpha: Float = 1f) = provider(
        WidgetColors.withAlpha(WidgetColors.text(dark = false, s.textColor), alpha),
        WidgetColors.withAlpha(WidgetColors.text(dark = true, s.textColor), alpha),
    )

    /**
     * Row colors depend on the event itself, so every call builds a fresh provider rather than
     * caching one.
     */
    fun rowBg(row: RowItem.Event) = provider(
        WidgetColors.rowBackground(s, dark = false, row),
        WidgetColors.rowBackground(s, dark = true, row),
    )

    fun nameDayBg(row: RowItem.NameDay) = provider(
        WidgetColors.nameDayBackground(s, dark = false, row),
        WidgetColors.nameDayBackground(s, dark = true, row),
    )

    fun nameDayText(row: RowItem.NameDay, alpha: Float) = provider(
        WidgetColors.withAlpha(WidgetColors.nameDayText(s, dark = false, row), alpha),
        WidgetColors.withAlpha(WidgetColors.nameDayText(s, dark = true, row), alpha),
    )

    fun rowText(row: RowItem.Event, alpha: Float) = provider(
        WidgetColors.withAlpha(WidgetColors.rowText(s, dark = false, row), alpha),
        WidgetColors.withAlpha(WidgetColors.rowText(s, dark = true, row), alpha),
    )

    /**
     * Uses the same color in light and dark mode whatever s.dark says. NameDayRowContent uses it
     * for the gray marker tint.
     */
    fun fixed(color: Int) = ColorProvider(Color(color))
}
