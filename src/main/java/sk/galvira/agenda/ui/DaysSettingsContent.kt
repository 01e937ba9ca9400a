/*
 * Renders a dropdown for how many days the agenda covers and sends the chosen count to
 * ConfigViewModel.update.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings

internal class DaysSettingsContent(
    private val draft: AgendaSettings,
    private val viewModel: ConfigViewModel,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(
      scope: ColumnScope
  ) {
    // Current value is always offered, even when it is not one of the presets
    val dayOptions = (AgendaSettings.DAY_OPTIONS + draft.days).distinct().sorted()
    // If the presets were 3 and 7 and draft.days were 5, the options become 3, 5, 7. distinct
    // keeps a preset value from appearing twice.
    DropdownChoice(
        stringResource(R.string.days_count),
        dayOptions.map { it to stringResource(R.string.days_option, it) },
        draft.days,
    ) {
      // Only days changes in the copied settings. The draft passed in is left untouched.
      viewModel.update { settings -> settings.copy(days = it) }
    }
  }
}
