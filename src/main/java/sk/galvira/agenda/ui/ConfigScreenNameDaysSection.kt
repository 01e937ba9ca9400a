package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sk.galvira.agenda.settings.AgendaSettings

/**
 * The name days block of the config screen, a thin wrapper around [NameDaysSection].
 */
internal class ConfigScreenNameDaysSection(
    private val vm: ConfigViewModel,
    private val draft: AgendaSettings,
) {
    /**
     * A ColumnScope extension, so it can only be called inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        NameDaysSection(vm, draft)
    }
}
