package sk.galvira.agenda.settings

/** Settings of the agenda widget. */
data class AgendaSettings(
    /** Chosen calendar ids (null by default). */
    val selectedCalendarIds: Set<Long>? = null,
    /** How many days to show. */
    val days: Int = 7,
    /** UI language (defaults to English). */
    val language: Language = Language.EN,
    /** How days without events are shown. */
    val emptyDays: EmptyDaysMode = EmptyDaysMode.TODAY_ALWAYS,
    /** Where each event's time sits relative to its summary. */
    val rowLayout: RowLayout = RowLayout.TIME_LEFT,
    /** The widget's font (default Source Sans). */
    val fontChoice: FontChoice = FontChoice.SOURCE_SANS,
    /** Widget text scale in percent (default 150%). */
    val fontSizePercent: Int = 150,
    /** Light or dark theme. */
    val themeMode: ThemeMode = ThemeMode.DARK,
    /** Transparency of the overall widget card. */
    val widgetTransparency: Int = 100,
    /** How rounded the widget card's own outline is. */
    val widgetCorners: CornerStyle = CornerStyle.SOFT,
    /** How much blank space separates events. */
    val eventGap: EventGap = EventGap.THIN,
    /** Draw each day as one card containing all its events. */
    val groupInCard: Boolean = true,
    /** Show the little ⚙ settings icon on the widget. */
    val showSettingsIcon: Boolean = true,
    /** Colour of the event rows. */
    val rowColor: Int? = android.graphics.Color.BLACK,
    /** Transparency of the event rows. */
    val rowTransparency: Int = 95,
    /** Font colour on each row. */
    val textColor: Int? = android.graphics.Color.WHITE,
    /** Padding inside each event row. */
    val rowPadding: RowPadding = RowPadding.NORMAL,
    /** How rounded the event row corners are. */
    val rowCorners: CornerStyle = CornerStyle.SOFT,
    /** The colour-marker shown for each event (or nothing). */
    val rowMarker: ColorMarker = ColorMarker.DOT,
    /** Whether to highlight an ongoing event. */
    val highlightEnabled: Boolean = true,
    /** Background colour of the currently-running event. */
    val highlightColor: Int? = android.graphics.Color.WHITE,
    /** Transparency of the current-event background. */
    val highlightTransparency: Int = 80,
    /** Font colour of the currently-running event. */
    val currentTextColor: Int? = null,
    /** Padding inside the current-event row. */
    val currentPadding: RowPadding = RowPadding.AIRY,
    /** How rounded the current-event row corners are. */
    val currentCorners: CornerStyle = CornerStyle.SOFT,
    val currentMarker: ColorMarker = ColorMarker.BAR,
    val nameDaysEnabled: Boolean = false,
    val nameDaysCountries: Set<NameDayCountry> = setOf(NameDayCountry.SK),
) {
    /**
     * The default of 7 days lies within MIN_DAYS..MAX_DAYS and is also one of DAY_OPTIONS, so a
     * fresh AgendaSettings already holds an offered value.
     */
    companion object {
        /**
         * The smallest allowed value for days.
         */
        const val MIN_DAYS = 1
        /**
         * Equals the largest entry in DAY_OPTIONS (30). If either one changes, keep every offered
         * length at or below this bound.
         */
        const val MAX_DAYS = 30
        /**
         * A fixed count that does not grow with days. At 30 days it averages under seven per day.
         */
        const val MAX_ROWS = 200
        /** The configurable forecast lengths offered in the settings. */
        val DAY_OPTIONS = listOf(7, 14, 30)
    }
}
