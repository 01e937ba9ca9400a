/*
 * Shows the installed app version in a settings card and adds an outlined button that opens a
 * release page. The class is a composable function of a ColumnScope, so a card can invoke it as
 * its content. Its body never reads the scope it receives.
 */
package sk.galvira.agenda.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R

internal class VersionSettingsContent(private val context: Context) :
    @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
      scope: ColumnScope
    ) {
        // Installed version name, or "?" when it cannot be read
        val version = remember {
            // A thrown lookup failure becomes null here, as does a null versionName, and both then
            // fall through to the elvis fallback.
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: "?"
        }
        // The handler is captured during composition because a composition local cannot be read
        // inside the onClick callback.
        val uriHandler = LocalUriHandler.current
        Text(
            stringResource(R.string.version_installed, version),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { uriHandler.openUri("https://releases.example/widget/") },
        ) { Text(stringResource(R.string.check_for_updates)) }
    }
}
