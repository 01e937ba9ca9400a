package sk.galvira.agenda.widget

import sk.galvira.agenda.model.EventStatus
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.settings.CornerStyle
import sk.galvira.agenda.settings.RowPadding

/**
 * ARGB colour/alpha helpers for the widget, working on plain `Int` values, and
 * the per-row style resolution built on them (see [WidgetStyle]).
 */
object WidgetColors {
    /** Default widget background, light mode (white). */
    const val WIDGET_BG_LIGHT = 0xFFFFFFFF.toInt()

    /** Default row background, light mode (neutral off-white). */
    const val ROW_BG_LIGHT = 0xFFEDEDF2.toInt()

    /** Default text, light mode (near-black). */
    const val TEXT_LIGHT = 0xFF1C1B1F.toInt()

    /** Default widget background, dark mode. */
    const val WIDGET_BG_DARK = 0xFF1F1F23.toInt()

    /** Default row background, dark mode. */
    const val ROW_BG_DARK = 0xFF2E2E34.toInt()

    /** Default text, dark mode (near-white). */
    const val TEXT_DARK = 0xFFE6E1E5.toInt()

    /** Slightly muted foreground for the secondary line. */
    const val SECONDARY_ALPHA = 0.72f

    /** Width of the bar marker, in dp. */
    const val BAR_WIDTH_DP = 5f

    /** Opacity for dimmed rows. */
    const val DIM_ALPHA = 0.5f

    /** Default name-day accent for a highlighted row. */
    const val NAME_DAY_ACCENT = 0xFF8E8E93.toInt()

    /** [color] at [alpha] (clamped to 0..1). */
    fun withAlpha(color: Int, alpha: Float): Int {
        // Adding 0.5 rounds to the nearest byte instead of truncating: 0.72 × 255 = 183.6 gives
        // 184, and 0.5 gives 128. The clamp keeps the result within 0..255.
        val a = (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        // Any alpha already in color is discarded; only the RGB bits survive.
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    /** 0..100 transparency to an opacity factor (100 → fully transparent → 0.0). */
    fun opacity(transparency: Int): Float = 1f - transparency.coerceIn(0, 100) / 100f

    /** Resolve the text colour for a mode, honouring an override. */
    fun text(dark: Boolean, custom: Int?): Int = when {
        // The override is forced opaque, so a value stored without an alpha byte, such as
        // 0x336699, still shows.
        custom != null -> custom or 0xFF000000.toInt()
        dark -> TEXT_DARK
        else -> TEXT_LIGHT
    }

    /** Resolve the widget background colour for a mode. */
    fun widgetBg(dark: Boolean): Int = if (dark) WIDGET_BG_DARK else WIDGET_BG_LIGHT

    /** Resolve the row background colour for a mode, honouring an override. */
    fun rowBg(dark: Boolean, custom: Int?): Int = when {
        // Forced opaque like text(); rowBackground then replaces this alpha with the row
        // transparency anyway.
        custom != null -> custom or 0xFF000000.toInt()
        dark -> ROW_BG_DARK
        else -> ROW_BG_LIGHT
    }

    /** True when [row] should be painted with the current-event highlight. */
    fun isHighlighted(style: WidgetStyle, row: RowItem.Event): Boolean =
        row.status == EventStatus.CURRENT && style.highlightEnabled

    /** Row background honouring the current-event highlight. */
    fun rowBackground(style: WidgetStyle, dark: Boolean, row: RowItem.Event): Int =
        if (isHighlighted(style, row)) {
            // Without a highlight colour the event's own colour is used. Transparency 30 gives
            // opacity 0.7, so alpha 179.
            withAlpha(style.highlightColor ?: row.color, opacity(style.highlightTransparency))
        } else {
            withAlpha(rowBg(dark, style.rowColor), opacity(style.rowTransparency))
        }

    /** A day card's fill: the ordinary row fill. */
    fun cardBackground(style: WidgetStyle, dark: Boolean): Int =
        withAlpha(rowBg(dark, style.rowColor), opacity(style.rowTransparency))

    /** Alpha of the line between a card's rows: faint, or none without dividers. */
    fun dividerAlpha(style: WidgetStyle): Float = if (style.showDividers) 0.12f else 0f

    /**
     * Width (dp) of the time column: a fixed footprint at [scale] (narrower when
     * [compact]), capped at 40 % of [availableWidthDp].
     */
    fun timeColumnDp(availableWidthDp: Float, scale: Float, compact: Boolean): Float =
        minOf((if (compact) 60f else 74f) * scale, 0.4f * availableWidthDp)

    /** Diameter of the [ColorMarker.DOT] swatch, in dp, at [scale]. */
    fun dotDp(scale: Float): Float = 6f * scale

    /**
     * Horizontal extent of a marker, in dp. A dot takes its diameter plus
     * [dotPadDp]; a border marker is a fixed-width vertical band.
     */
    fun markerExtentDp(marker: ColorMarker, dotPadDp: Float, scale: Float): Float =
        if (marker == ColorMarker.DOT) dotDp(scale) + dotPadDp else BAR_WIDTH_DP

    /**
     * Width of the marker column: at least the extent of [marker], and wide enough
     * that, with [textPadDp] added, the text starts where it would after the
     * ordinary row marker and the ordinary horizontal padding.
     */
    fun markerSlotDp(
        style: WidgetStyle, marker: ColorMarker, textPadDp: Float, scale: Float,
    ): Float {
        // Measure where text starts in an ordinary row, from its marker and horizontal padding.
        val ordinaryPad = style.rowPadding.horizontal
        // The dot extent here uses the ordinary padding, not textPadDp; a bar is 5 dp regardless
        // of scale.
        val textStart = markerExtentDp(style.rowMarker, ordinaryPad.toFloat(), scale) + ordinaryPad
        // Example at scale 1, ordinary marker a dot, padding 8, textPadDp 8: textStart = 6 + 8 + 8
        // = 22, so a bar slot is max(5, 14) = 14 dp.
        return maxOf(markerExtentDp(marker, ordinaryPad.toFloat(), scale), textStart - textPadDp)
    }

    /** Name-day row background: accent highlight when current, else the ordinary row fill. */
    fun nameDayBackground(style: WidgetStyle, dark: Boolean, row: RowItem.NameDay): Int =
        if (row.current && style.highlightEnabled) {
            // Name-day rows carry no event colour, so the fallback accent is NAME_DAY_ACCENT.
            withAlpha(style.highlightColor ?: NAME_DAY_ACCENT, opacity(style.highlightTransparency))
        } else {
            withAlpha(rowBg(dark, style.rowColor), opacity(style.rowTransparency))
        }

    /** Name-day text colour: current-text for the accented row, else ordinary text. */
    fun nameDayText(style: WidgetStyle, dark: Boolean, row: RowItem.NameDay): Int =
        text(dark, if (row.current) style.currentTextColor ?: style.textColor else style.textColor)

    /** Name-day row padding: current or ordinary, mirroring [rowPadding]. */
    fun nameDayPadding(style: WidgetStyle, row: RowItem.NameDay): RowPadding =
        if (row.current) style.currentPadding else style.rowPadding

    /** Name-day corner style: current or ordinary, mirroring [rowCorners]. */
    fun nameDayCorners(style: WidgetStyle, row: RowItem.NameDay): CornerStyle =
        if (row.current) style.currentCorners else style.rowCorners

    /** The padding to apply to [row]'s rect: current or ordinary. */
    fun rowPadding(style: WidgetStyle, row: RowItem.Event): RowPadding =
        if (row.status == EventStatus.CURRENT) style.currentPadding else style.rowPadding

    /** The marker to draw for [row]: current or ordinary. */
    fun rowMarker(style: WidgetStyle, row: RowItem.Event): ColorMarker =
        if (row.status == EventStatus.CURRENT) style.currentMarker else style.rowMarker

    /** The marker to draw for a name-day row: current or ordinary, mirroring [rowMarker]. */
    fun nameDayMarker(style: WidgetStyle, row: RowItem.NameDay): ColorMarker =
        if (row.current) style.currentMarker else style.rowMarker

    /** The corner style to paint for [row]'s rect: current or ordinary. */
    fun rowCorners(style: WidgetStyle, row: RowItem.Event): CornerStyle =
        if (row.status == EventStatus.CURRENT) style.currentCorners else style.rowCorners

    /** Text colour for [row]: current-text for the current event, else ordinary text. */
    fun rowText(style: WidgetStyle, dark: Boolean, row: RowItem.Event): Int {
        // A missing current-text override falls back to the ordinary override, and text() falls
        // back to the mode default when both are null.
        return text(
            dark,
            if (row.status == EventStatus.CURRENT) style.currentTextColor ?: style.textColor else style.textColor,
        )
    }
}
