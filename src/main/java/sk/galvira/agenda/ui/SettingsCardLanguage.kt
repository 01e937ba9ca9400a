/*
 * Shows one dropdown with the languages SK, CS and EN, labelled from string resources, and passes
 * a new choice to the caller instead of changing settings itself.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.Language

/**
 * Language card. A single dropdown; `onLanguageSelected` is invoked
 * only when the chosen language differs from the current one.
 */
class SettingsCardLanguage(
    private val draft: AgendaSettings,
    private val onLanguageSelected: (Language) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        // The callback reads `draft.language`, so `draft` is a key of `remember`. Without it, the
        // callback would keep comparing against an old language.
        DropdownChoice(
            label = null,
            options = listOf(
                Language.SK to stringResource(R.string.language_sk),
                Language.CS to stringResource(R.string.language_cs),
                Language.EN to stringResource(R.string.language_en)
            ),
            selected = draft.language,
            onSelect = remember(draft, onLanguageSelected) { { v: Language ->
                if (v != draft.language) onLanguageSelected(v)
            } }
        )
    }
}
