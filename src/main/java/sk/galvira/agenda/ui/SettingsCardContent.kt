package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sk.galvira.agenda.settings.AgendaSettings

/**
 * Settings card body: the calendar selection list.
 */
internal class SettingsCardContent(
    private val vm: ConfigViewModel,
    private val draft: AgendaSettings,
) {
    /**
     * Unlike in TopBarActions, draft is non-null here, so the section always has settings to
     * render.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        CalendarsSection(vm, draft)
    }
}
