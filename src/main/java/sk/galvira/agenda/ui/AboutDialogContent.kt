package sk.galvira.agenda.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R

/**
 * Obsah dialógu O aplikácii — jedna scrollovacia kolóna s kartami jednotlivých sekcií.
 */
class AboutDialogContent(private val context: Context) : @Composable (PaddingValues) -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever a
     * (PaddingValues) -> Unit content lambda is expected.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The outer padding comes before verticalScroll, so the insets stay fixed around the
        // scrolling area. The horizontal padding comes after it, so it applies to the scrolled
        // content itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsCard(title = stringResource(R.string.app_name)) {
                AppNameContent(context)
            }


            // ── O app ──────────────────────────────────────────────────────────
            SettingsCard(title = stringResource(R.string.about_privacy_title)) {
                PrivacyContent()
            }
            SettingsCard(title = stringResource(R.string.about_permissions_title)) {
                PermissionsContent()
            }
            SettingsCard(title = stringResource(R.string.about_background_title)) {
                BackgroundContent()
            }
            SettingsCard(title = stringResource(R.string.about_storage_title)) {
                StorageContent()
            }

            SettingsCard(title = stringResource(R.string.about_namedays_title)) {
                NamedaysContent(context)
            }

            // ── Knižnice ───────────────────────────────────────────────────────
            SettingsCard(title = stringResource(R.string.about_libraries_title)) {
                LibrariesContent(context)
            }

            SettingsCard(title = stringResource(R.string.about_tools_title)) {
                ToolsContent(context)
            }

            // ── Ikona ──────────────────────────────────────────────────────────
            SettingsCard(title = stringResource(R.string.about_icon_title)) {
                IconContent()
            }

            // ── Ladenie ────────────────────────────────────────────────────────
            // Developer Mode toggle uložený pod kľúčom "developer".enabled;
            // keď je zapnutý, pod ním sa zobrazí DeveloperSection.
            SettingsCard(stringResource(R.string.about_dev_title)) {
                // remember keeps the same SharedPreferences instance across recompositions. The
                // remembered switch callback below is keyed on this instance.
                val devPrefs = remember { context.getSharedPreferences("developer", Context.MODE_PRIVATE) }
                // The stored value is read only once, when this card enters composition. Later
                // changes to the "developer" preferences file made elsewhere are not picked up
                // until the card is composed again.
                var devOn by remember { mutableStateOf(devPrefs.getBoolean("enabled", false)) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.about_dev_toggle), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    // The callback updates devOn first, so the switch and DeveloperSection react
                    // at once. apply() updates the in-memory preferences immediately and writes to
                    // disk in the background.
                    Switch(
                        checked = devOn,
                        onCheckedChange = remember(devPrefs) { { v: Boolean -> devOn = v; devPrefs.edit().putBoolean("enabled", v).apply() } },
                    )
                }
                // DeveloperSection is composed only while the switch is on. Turning it off removes
                // the section and any state it remembers.
                if (devOn) DeveloperSection(context)
            }

            // ── Licencie ───────────────────────────────────────────────────────
            SettingsCard(title =  stringResource(R.string.about_licenses_title)) {
                LicensesContent()
            }

            // This leaves empty space below the last card, so it does not sit flush against the
            // bottom edge when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ── Sekcie ────────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.AppNameContent(context: Context) {
}

@Composable
private fun ColumnScope.PrivacyContent() {
}

@Composable
private fun ColumnScope.PermissionsContent() {
}

@Composable
private fun ColumnScope.BackgroundContent() {
}

@Composable
private fun ColumnScope.StorageContent() {
}

@Composable
private fun ColumnScope.NamedaysContent(context: Context) {
}

@Composable
private fun ColumnScope.LibrariesContent(context: Context) {
}

@Composable
private fun ColumnScope.ToolsContent(context: Context) {
}

@Composable
private fun ColumnScope.IconContent() {

}

@Composable
private fun ColumnScope.LicensesContent() {

}
