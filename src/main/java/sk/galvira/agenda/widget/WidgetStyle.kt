package sk.galvira.agenda.widget

import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.settings.CornerStyle
import sk.galvira.agenda.settings.EventGap
import sk.galvira.agenda.settings.FontChoice
import sk.galvira.agenda.settings.FontSizePercent
import sk.galvira.agenda.settings.RowLayout
import sk.galvira.agenda.settings.RowPadding
import sk.galvira.agenda.settings.ThemeMode

/**
 * Everything the widget needs to draw itself, resolved from stored settings in one place.
 */
data class WidgetStyle(
    val dark: Boolean?,
    val widgetTransparency: Int,
    val widgetCorners: CornerStyle,
    val showSettingsIcon: Boolean,
    val rowColor: Int?,
    val rowTransparency: Int,
    val textColor: Int?,
    val highlightEnabled: Boolean,
    val highlightColor: Int?,
    val highlightTransparency: Int,
    val currentTextColor: Int?,
    val rowPadding: RowPadding,
    val currentPadding: RowPadding,
    // Appearance: corners, edge markers, gaps/cards and the "now" accent.
    val rowCorners: CornerStyle,
    val rowMarker: ColorMarker,
    val eventGap: EventGap,
    val groupInCard: Boolean,
    val currentCorners: CornerStyle,
    val currentMarker: ColorMarker,
    val fontFamily: String?,
    val font: FontChoice,
    val fontScale: Float,
    val rowLayout: RowLayout
) {
    /** A card separates its rows by a divider unless the event gap is none. */
    val showDividers: Boolean get() = eventGap != EventGap.NONE

    /** Rows paint a background unless it is fully transparent. */
    val rowBackground: Boolean get() = rowTransparency < 100

    /** A day card takes the corners of the event rows. */
    val eventCorners: CornerStyle get() = rowCorners

    companion object {
        /**
         * Copies settings field by field, deriving only dark, fontFamily and fontScale. Because
         * fontFamily and font both come from s.fontChoice, a style built here always has them in
         * agreement.
         */
        fun from(s: AgendaSettings): WidgetStyle = WidgetStyle(
            dark = when (s.themeMode) {
                // This when is an expression, so it must cover every ThemeMode, and a new mode
                // will not compile until it is mapped here. Each branch gives true or false, so
                // dark is never null when built through from.
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            },
            widgetTransparency = s.widgetTransparency,
            widgetCorners = s.widgetCorners,
            showSettingsIcon = s.showSettingsIcon,
            rowColor = s.rowColor,
            rowTransparency = s.rowTransparency,
            textColor = s.textColor,
            highlightEnabled = s.highlightEnabled,
            highlightColor = s.highlightColor,
            highlightTransparency = s.highlightTransparency,
            currentTextColor = s.currentTextColor,
            rowPadding = s.rowPadding,
            currentPadding = s.currentPadding,
            rowCorners = s.rowCorners,
            rowMarker = s.rowMarker,
            eventGap = s.eventGap,
            groupInCard = s.groupInCard,
            currentCorners = s.currentCorners,
            currentMarker = s.currentMarker,
            fontFamily = s.fontChoice.family,
            font = s.fontChoice,
            fontScale = FontSizePercent.scale(s.fontSizePercent),
            rowLayout = s.rowLayout
        )
    }
}
