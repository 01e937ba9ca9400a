/*
 * Holds shared building blocks for the settings cards: a theme, a titled card, and labelled
 * controls (a dropdown, a percent slider, a font-size slider and a switch row). Each control draws
 * the value it is given and reports changes through its callback, so the caller's state decides
 * what is drawn next. The only state any control keeps is the dropdown's open flag. The three
 * option builders pair enum values with localized labels in the order the dropdown lists them.
 * They must run in composition because they read string resources.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.settings.CornerStyle
import sk.galvira.agenda.settings.FontSizePercent
import sk.galvira.agenda.settings.RowPadding
import kotlin.math.roundToInt

/** The app's Material theme, light or dark with the system. */
@Composable
fun AgendaTheme(content: @Composable () -> Unit) {
    // Uses the stock Material schemes with no dynamic color; the choice is made again whenever the
    // system dark setting changes and the theme recomposes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/** A titled card; its content stacks in a column. */
@Composable
fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 6dp vertical padding outside the card spaces consecutive cards apart; the 16dp inside
    // frames the title and content.
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            // content runs with this Column as its ColumnScope receiver, so callers can use
            // column-only modifiers such as weight.
            content()
        }
    }
}

/**
 * A labelled dropdown over [options] (value to text); the button shows the [selected] one's text,
 * and each item is drawn in [previewFor]'s font when given.
 */
@Composable
fun <T> DropdownChoice(
    label: String?,
    options: List<Pair<T, String>>,
    selected: T,
    previewFor: ((T) -> FontFamily?)? = null,
    onSelect: (T) -> Unit,
) {
    // Plain remember rather than a saveable flag, so a menu that is open during rotation comes
    // back closed.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // A null label leaves just the button.
        if (label != null) Text(label, style = MaterialTheme.typography.bodyLarge)
        // The Box anchors the menu to the button's position.
        Box {
            OutlinedButton(onClick = { open = true }) {
                // Shows the text of the first option equal to selected; if none matches, it falls
                // back to selected.toString(), for example an enum constant's name.
                Text(options.firstOrNull { it.first == selected }?.second ?: selected.toString())
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // previewFor is wrapped as a function over Any? that casts each argument back to
                // T; under erasure that cast is unchecked, hence the suppression. itemFont is null
                // when no previewFor is given.
                @Suppress("UNCHECKED_CAST")
                val itemFont = previewFor?.let { font -> { v: Any? -> font(v as T) } }
                // Each item closes the menu before onSelect runs; picking the current value still
                // calls onSelect.
                options.forEach { (value, text) ->
                    DropdownMenuItem(
                        text = { DropdownItemText(text, itemFont, value).Content() },
                        onClick = { open = false; onSelect(value) },
                    )
                }
            }
        }
    }
}

/** A 0..100 % slider under its label. */
@Composable
fun PercentSlider(label: String, value: Int, onChange: (Int) -> Unit) {
    Text(label, style = MaterialTheme.typography.bodyLarge)
    // There are no steps, so the slider is continuous; each drag move reports a rounded value, for
    // example 42.6 becomes 43.
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange(it.roundToInt()) },
        valueRange = 0f..100f,
    )
}

/** A label with a switch at the end of the row. */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the leftover width, pushing the switch to the end; only the
        // switch reacts to taps.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Widget text size in [FontSizePercent] steps. */
@Composable
fun FontSizeSlider(value: Int, onValueChange: (Int) -> Unit) {
    // The label is formatted with value, so it follows the slider.
    Text(stringResource(R.string.font_size, value), style = MaterialTheme.typography.bodyLarge)
    // steps counts the inner stops between the ends, so a 50-wide range with STEP 10 gives 4 and a
    // stop every 10. The rounded value is still clamped to the allowed range before it is
    // reported.
    Slider(
        value = value.toFloat(),
        onValueChange = { onValueChange(FontSizePercent.clamp(it.roundToInt())) },
        valueRange = FontSizePercent.MIN.toFloat()..FontSizePercent.MAX.toFloat(),
        steps = (FontSizePercent.MAX - FontSizePercent.MIN) / FontSizePercent.STEP - 1,
    )
}

/**
 * The list order is the dropdown order; both the widget and the current-event corner choices use
 * this list.
 */
@Composable
fun cornerOptions(): List<Pair<CornerStyle, String>> = listOf(
    CornerStyle.SQUARE to stringResource(R.string.corners_square),
    CornerStyle.SOFT to stringResource(R.string.corners_soft),
    CornerStyle.ROUND to stringResource(R.string.corners_round),
    CornerStyle.PILL to stringResource(R.string.corners_pill),
)

/**
 * Composable only because stringResource needs composition; the current-event padding dropdown
 * uses this list.
 */
@Composable
fun paddingOptions(): List<Pair<RowPadding, String>> = listOf(
    RowPadding.COMPACT to stringResource(R.string.padding_compact),
    RowPadding.NORMAL to stringResource(R.string.padding_normal),
    RowPadding.AIRY to stringResource(R.string.padding_airy),
    RowPadding.SPACIOUS to stringResource(R.string.padding_spacious),
)

/**
 * The marker choices, with NONE listed last.
 */
@Composable
fun markerOptions(): List<Pair<ColorMarker, String>> = listOf(
    ColorMarker.BAR to stringResource(R.string.marker_bar),
    ColorMarker.DOT to stringResource(R.string.marker_dot),
    ColorMarker.NONE to stringResource(R.string.marker_none),
)
