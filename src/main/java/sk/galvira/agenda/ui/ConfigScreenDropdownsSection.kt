/*
 * Renders the configuration screen's choice controls from an AgendaSettings snapshot held at
 * construction. Each control shows the value currently in that snapshot as selected. On a change,
 * a control hands ConfigViewModel a transform that copies the incoming settings with one field
 * replaced. The snapshot itself is never mutated, so the selection shown on screen changes only
 * when this class is built with a newer draft.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.EmptyDaysMode
import sk.galvira.agenda.settings.FontChoice
import sk.galvira.agenda.settings.RowLayout

/**
 * The dropdowns + font-size slider block of the config screen:
 *  - "Show empty days" ([EmptyDaysMode]),
 *  - "Row layout" ([RowLayout]),
 *  - "Font" ([FontChoice], each option previewed in its own font family),
 *  - "Font size".
 * Every change goes to the draft settings through [ConfigViewModel.update].
 */
internal class ConfigScreenDropdownsSection(
    private val draft: AgendaSettings,
    private val vm: ConfigViewModel,
) {
    /**
     * Being a ColumnScope extension, this can only be called inside a Column, where the four
     * controls stack in the order they are called below.
     */
    @Composable
    fun ColumnScope.Content() {
        // The transform copies `it`, the settings supplied by update, not the captured draft, so
        // edits build on the latest value. remember(vm) keeps one callback instance across
        // recompositions and rebuilds it only when vm changes.
        DropdownChoice(
            label = stringResource(R.string.empty_days),
            options = listOf(
                EmptyDaysMode.ONLY_WITH_EVENTS to stringResource(R.string.empty_days_only_with_events),
                EmptyDaysMode.TODAY_ALWAYS to stringResource(R.string.empty_days_today_always),
                EmptyDaysMode.ALL_DAYS to stringResource(R.string.empty_days_all),
            ),
            selected = draft.emptyDays,
            onSelect = remember(vm) { { v -> vm.update { it.copy(emptyDays = v) } } },
        )
        // Each pair links an enum value to its localized label, which stringResource resolves on
        // every composition.
        DropdownChoice(
            label = stringResource(R.string.row_layout),
            options = listOf(
                RowLayout.TIME_LEFT to stringResource(R.string.row_layout_time_left),
                RowLayout.TIME_BELOW to stringResource(R.string.row_layout_time_below),
            ),
            selected = draft.rowLayout,
            onSelect = remember(vm) { { v -> vm.update { it.copy(rowLayout = v) } } },
        )
        // Each font option is previewed via the shared `previewFontFamily` mapping in
        // `AgendaPreview.kt`.
        DropdownChoice(
            label = stringResource(R.string.font),
            options = listOf(
                FontChoice.SYSTEM to stringResource(R.string.font_system),
                FontChoice.CONDENSED to stringResource(R.string.font_condensed),
                FontChoice.MONOSPACE to stringResource(R.string.font_monospace),
                FontChoice.SOURCE_SANS to stringResource(R.string.font_source_sans),
                FontChoice.CURSIVE to stringResource(R.string.font_cursive),
            ),
            selected = draft.fontChoice,
            previewFor = ::previewFontFamily,
            onSelect = remember(vm) { { v -> vm.update { it.copy(fontChoice = v) } } },
        )
        // The slider's callback follows the same pattern, so each value it reports becomes a
        // separate update replacing only fontSizePercent.
        FontSizeSlider(
            value = draft.fontSizePercent,
            onValueChange = remember(vm) { { v -> vm.update { it.copy(fontSizePercent = v) } } },
        )
    }
}
