/*
 * Renders the current-event appearance controls from a snapshot of settings and sends each change
 * to `vm.update` as a copy of the settings with one field replaced. The controls show values from
 * `draft`, so a change appears only once a new `draft` arrives. Each callback is remembered with
 * only `vm` as its key. That is enough because the callbacks read the settings passed into
 * `update`, not `draft`.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.settings.CornerStyle
import sk.galvira.agenda.settings.RowPadding

/**
 * Appearance card for the current event. The highlight color and
 * transparency are shown only while `highlightEnabled` is `true`; the
 * text color, padding, corners and marker choices are always shown.
 */
class CurrentEventSettingsContent(
    private val draft: AgendaSettings,
    private val vm: ConfigViewModel
) {
    @Composable
    fun ColumnScope.Content() {
        SwitchRow(
            stringResource(R.string.highlight_current),
            draft.highlightEnabled,
            remember(vm) { { v: Boolean ->
                vm.update { it.copy(highlightEnabled = v) }
            } }
        )

        // Switching the highlight off hides these controls but leaves `highlightColor` and
        // `highlightTransparency` unchanged, so the old values come back when it is switched on
        // again.
        if (draft.highlightEnabled) {
            ColorChoice(
                stringResource(R.string.highlight_color),
                stringResource(R.string.color_calendar),
                draft.highlightColor,
                remember(vm) { { v: Int? -> vm.update { it.copy(highlightColor = v) } } }
            )
            Spacer(Modifier.height(8.dp))
            // The current transparency is also formatted into the label, so the label and the
            // slider show the same number.
            PercentSlider(
                stringResource(R.string.transparency, draft.highlightTransparency),
                draft.highlightTransparency,
                remember(vm) { { v: Int -> vm.update { it.copy(highlightTransparency = v) } } }
            )
        }

        ColorChoice(
            stringResource(R.string.text_color),
            stringResource(R.string.color_same_as_others),
            draft.currentTextColor,
            remember(vm) { { v: Int? -> vm.update { it.copy(currentTextColor = v) } } }
        )

        Spacer(Modifier.height(12.dp))
        // The three dropdowns below each take their options from a helper and the selection from
        // `draft`. Each writes the chosen value to the matching `current*` field.
        DropdownChoice(
            stringResource(R.string.row_padding),
            paddingOptions(),
            draft.currentPadding,
            onSelect = remember(vm) { { v: RowPadding ->
                vm.update { it.copy(currentPadding = v) }
            } }
        )
        DropdownChoice(
            stringResource(R.string.row_corners),
            cornerOptions(),
            draft.currentCorners,
            onSelect = remember(vm) { { v: CornerStyle ->
                vm.update { it.copy(currentCorners = v) }
            } }
        )
        DropdownChoice(
            stringResource(R.string.color_marker),
            markerOptions(),
            draft.currentMarker,
            onSelect = remember(vm) { { v: ColorMarker ->
                vm.update { it.copy(currentMarker = v) }
            } }
        )
    }
}
