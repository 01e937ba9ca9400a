/*
 * Builds the top row from the model's labels and the current refresh and style state. The refresh
 * button is always shown, while the title and settings icon depend on width and style.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.text.FontFamily
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import sk.galvira.agenda.R

/**
 * The widget header row: title, refresh button and settings icon. When narrow, the title and
 * settings icon are dropped, leaving only the refresh button.
 */
internal class HeaderRowContent(
    private val narrow: Boolean,
    private val model: WidgetModel,
    private val colors: GlanceColors,
    private val scale: Float,
    private val family: FontFamily?,
    private val refreshing: Boolean,
    private val style: WidgetStyle,
    private val openSettings: Action,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The scope is entered so that defaultWeight, a RowScope modifier, can be used.
        with(scope) {
            // When narrow, a weighted Spacer takes the title's place, so the refresh button is
            // still pushed to the end of the row.
            if (!narrow) Text(
                model.headerTitle,
                modifier = GlanceModifier.defaultWeight().padding(start = 4.dp),
                style = TextStyle(colors.text(0.72f), (12 * scale).sp, mediumFor(family), fontFamily = family),
                maxLines = 1,
            ) else
                Spacer(GlanceModifier.defaultWeight())
            // While refreshing, the icon switches to an hourglass and its colour argument drops
            // from 0.72f to 0.5f. The button still runs RefreshAction with empty parameters.
            IconButton(
                if (refreshing) R.drawable.ic_hourglass else R.drawable.ic_refresh, model.refreshLabel,
                colors.text(if (refreshing) 0.5f else 0.72f), actionRunCallback<RefreshAction>(actionParametersOf())
            )
            // The settings icon needs both a wide layout and style.showSettingsIcon.
            if (!narrow && style.showSettingsIcon)
                IconButton(R.drawable.ic_settings, model.settingsLabel, colors.text(0.72f), openSettings)
        }
    }
}
