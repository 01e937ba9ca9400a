package sk.galvira.agenda.widget

/** What the widget body renders, independent of any framework type. */
sealed class WidgetBody {
    /** Days ready to render. */
    data class Days(val days: List<DayItem>) : WidgetBody()

    /** A single message line, optionally opening the settings. */
    data class Message(val text: String, val opensSettings: Boolean) : WidgetBody()
}
