package sk.galvira.agenda.widget

/** Everything the widget layout needs to render, fully resolved. */
data class WidgetModel(
    val headerTitle: String,
    val refreshLabel: String,
    val settingsLabel: String,
    val body: WidgetBody,
    val style: WidgetStyle,
)
