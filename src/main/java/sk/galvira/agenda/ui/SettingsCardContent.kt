/*
 * Two settings-card bodies that read the current AgendaSettings draft and send edits back through
 * ConfigViewModel. Neither keeps state of its own. The controls show values taken from draft, and
 * every change calls vm.update with a copy that replaces a single field. A new value therefore
 * shows only when the caller composes again with a new draft. Both must run inside a Column: one
 * is a ColumnScope extension, the other takes ColumnScope as a context parameter.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.settings.CornerStyle
import sk.galvira.agenda.settings.RowPadding


/**
 * Settings card body: the calendar selection list.
 */
internal class CalendarsSettingsContent(
    private val vm: ConfigViewModel,
    private val draft: AgendaSettings,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Passes the same vm and draft straight through; the calendar list itself is built by
        // CalendarsSection.
        CalendarsSection(vm, draft)
    }
}

/** Settings card section for the look of agenda rows: colors, transparency, padding, corners and marker. */
internal class RowSettingsCardContent(
    private val draft: AgendaSettings,
    private val vm: ConfigViewModel,
) {
    /**
     * Because of the unnamed ColumnScope context, callers must be inside a Column's content, even
     * though the body never uses the scope by name.
     */
    @Composable context(_: ColumnScope)
    /**
     * As an operator, an instance is called like a function, e.g. RowSettingsCardContent(draft,
     * vm)().
     */
    operator fun invoke() {
        // Each handler copies the value that vm.update passes to it and changes only its own
        // field.
        ColorChoice(
            label = stringResource(R.string.row_color),
            autoLabel = stringResource(R.string.color_auto),
            value = draft.rowColor,
            onChange = { v -> vm.update { it.copy(rowColor = v) } },
        )
        Spacer(Modifier.height(8.dp))
        // The current percentage also serves as the format argument of the label string, so the
        // label changes with the slider.
        PercentSlider(
            label = stringResource(R.string.transparency, draft.rowTransparency),
            value = draft.rowTransparency,
            onChange = { v -> vm.update { it.copy(rowTransparency = v) } },
        )
        ColorChoice(
            label = stringResource(R.string.text_color),
            autoLabel = stringResource(R.string.color_auto),
            value = draft.textColor,
            onChange = { v -> vm.update { it.copy(textColor = v) } },
        )
        Spacer(Modifier.height(12.dp))
        DropdownChoice(
            label = stringResource(R.string.row_padding),
            options = paddingOptions(),
            selected = draft.rowPadding,
            onSelect = { v: RowPadding -> vm.update { it.copy(rowPadding = v) } },
        )
        DropdownChoice(
            label = stringResource(R.string.row_corners),
            options = cornerOptions(),
            selected = draft.rowCorners,
            onSelect = { v: CornerStyle -> vm.update { it.copy(rowCorners = v) } },
        )
        DropdownChoice(
            label = stringResource(R.string.color_marker),
            options = markerOptions(),
            selected = draft.rowMarker,
            onSelect = { v: ColorMarker -> vm.update { it.copy(rowMarker = v) } },
        )
    }
}
