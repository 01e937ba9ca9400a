/*
 * Renders the widget settings form inside a column: an export/import row, then controls for theme,
 * transparency, corners, event gap and two toggles. Each control shows its value from the draft
 * settings and writes changes back through vm.update with a modified copy, so the form reflects
 * whatever draft the caller passes next. Export asks about feeds only when there are feeds to
 * include.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.EventGap
import sk.galvira.agenda.settings.ThemeMode

/**
 * Declared on ColumnScope so it is called from inside a Column, where each control below stacks
 * vertically.
 */
@Composable
internal fun ColumnScope.WidgetSettingsContent(
    draft: AgendaSettings,
    vm:    ConfigViewModel,
    onExport: (withFeeds: Boolean) -> Unit,
    onImport: () -> Unit
) {
        // Export and import actions in one row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // rememberSaveable keeps the dialog open across configuration changes such as
            // rotation.
            var exportDialog by rememberSaveable { mutableStateOf(false) }
            // With no feeds there is nothing to choose, so export runs at once with withFeeds =
            // false; with, say, three feeds the dialog opens and receives feedCount 3.
            OutlinedButton(
                onClick = {
                    if (vm.feeds.isEmpty()) onExport(false) else exportDialog = true
                },
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.export), fontSize = 10.sp, softWrap = false) }

            if (exportDialog) {
                // Both callbacks clear the flag so the dialog closes; the export path then
                // forwards the user's choice to the caller.
                ExportDialog(
                    feedCount = vm.feeds.size,
                    onDismiss = { exportDialog = false },
                    onExport = { withFeeds ->
                        exportDialog = false
                        onExport(withFeeds)
                    },
                )
            }

            // Both buttons use weight(1f), so they split the row width evenly.
            OutlinedButton(
                onClick = onImport,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.import_button), fontSize = 10.sp, softWrap = false) }
        }

        // ── Visuals ──────────────────────────────────────────────────────────
        DropdownChoice(
            label = stringResource(R.string.theme_mode),
            options = listOf(
                ThemeMode.LIGHT to stringResource(R.string.theme_light),
                ThemeMode.DARK to stringResource(R.string.theme_dark),
            ),
            selected = draft.themeMode,
        ) { vm.update { s -> s.copy(themeMode = it) } }

        // The label is formatted with the current transparency, so its text follows the slider
        // once the draft is updated.
        PercentSlider(
            label = stringResource(R.string.widget_transparency, draft.widgetTransparency),
            value = draft.widgetTransparency,
        ) { vm.update { s -> s.copy(widgetTransparency = it) } }

        DropdownChoice(
            label = stringResource(R.string.widget_corners),
            options = cornerOptions(),
            selected = draft.widgetCorners,
        ) { vm.update { s -> s.copy(widgetCorners = it) } }

        // Each pair maps an EventGap value to its display text; picking an entry stores the enum
        // value, not the text.
        DropdownChoice(
            label = stringResource(R.string.event_gap),
            options = listOf(
                EventGap.NORMAL to stringResource(R.string.gap_normal),
                EventGap.THIN   to stringResource(R.string.gap_thin),
                EventGap.NONE   to stringResource(R.string.gap_none),
            ),
            selected = draft.eventGap,
        ) { vm.update { s -> s.copy(eventGap = it) } }

        // Toggling stores the new boolean in the draft copy directly.
        SwitchRow(
            label = stringResource(R.string.group_in_card),
            checked = draft.groupInCard,
        ) { vm.update { s -> s.copy(groupInCard = it) } }

        SwitchRow(
            label = stringResource(R.string.show_settings_icon),
            checked = draft.showSettingsIcon,
        ) { vm.update { s -> s.copy(showSettingsIcon = it) } }

}
