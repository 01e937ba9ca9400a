/*
 * Supplies the Cancel and Save buttons for a top app bar row and forwards their clicks to the
 * callbacks given at construction.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings

internal class TopBarActions(
    private val onCancel: () -> Unit,
    private val draft: AgendaSettings?,
    private val onSave: () -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
        Button(
            enabled = draft != null,
            onClick = onSave,
            modifier = Modifier.padding(end = 8.dp),
        ) { Text(stringResource(R.string.action_save)) }
    }
}
