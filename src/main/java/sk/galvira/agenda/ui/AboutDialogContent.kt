/*
 * Builds the About dialog's content as one vertically scrolling column of SettingsCard sections:
 * installed version, fixed explanatory texts, name-day list sources, libraries, tools, icon, a
 * developer switch and licence links. AboutDialogContent is itself a composable function of the
 * host's PaddingValues. Each card delegates to a private ColumnScope helper that renders plain
 * text through BodyText or tappable addresses through LinkText. The developer switch persists its
 * state and, while on, composes DeveloperSection, which calls DiagLog and reloads the log after
 * each action it triggers.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.launch
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.namedays.NameDayRepository
import sk.galvira.agenda.settings.NameDayCountry

/**
 * Obsah dialógu O aplikácii — jedna scrollovacia kolóna s kartami jednotlivých sekcií.
 */
class AboutDialogContent(private val context: Context) : @Composable (PaddingValues) -> Unit {
    /**
     * Because the class implements a composable function type, an instance can be passed wherever
     * a content lambda taking PaddingValues is expected, with the Context captured at
     * construction.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The host padding is applied before verticalScroll, so insets stay fixed outside the
        // scrolling area; the 16dp horizontal padding comes after it and scrolls with the content.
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
                // Remembered so the SharedPreferences lookup happens once per composition of this
                // card rather than on every recomposition.
                val devPrefs = remember { context.getSharedPreferences("developer", Context.MODE_PRIVATE) }
                // Prefs are read only for the initial value; after that the state drives the UI
                // and every change is written to both.
                var devOn by remember { mutableStateOf(devPrefs.getBoolean("enabled", false)) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.about_dev_toggle), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Switch(
                        checked = devOn,
                        onCheckedChange = remember(devPrefs) { { v: Boolean -> devOn = v; devPrefs.edit().putBoolean("enabled", v).apply() } },
                    )
                }
                // DeveloperSection is composed only while the switch is on, so its remembered
                // report and log are dropped when it is turned off and the log is read again when
                // it is turned back on.
                if (devOn) DeveloperSection(context)
            }

            // ── Licencie ───────────────────────────────────────────────────────
            SettingsCard(title =  stringResource(R.string.about_licenses_title)) {
                LicensesContent()
            }

            // Leaves room below the last card when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ── Sekcie ────────────────────────────────────────────────────────────────────

/** The libraries the app is built on. */
private val LIBRARIES = listOf(
    Component("Jetpack Compose", "1.7.6", "Apache-2.0", "https://developer.android.com/jetpack/compose", R.string.about_lib_compose),
    Component("Jetpack Glance", "1.1.1", "Apache-2.0", "https://developer.android.com/jetpack/androidx/releases/glance", R.string.about_lib_glance),
    Component("WorkManager", "2.9.1", "Apache-2.0", "https://developer.android.com/jetpack/androidx/releases/work", R.string.about_lib_work),
    Component("DataStore", "1.1.1", "Apache-2.0", "https://developer.android.com/jetpack/androidx/releases/datastore", R.string.about_lib_datastore),
    Component("AppCompat", "1.7.0", "Apache-2.0", "https://developer.android.com/jetpack/androidx/releases/appcompat", R.string.about_lib_appcompat),
    Component("kotlinx.coroutines", "1.8.1", "Apache-2.0", "https://github.com/Kotlin/kotlinx.coroutines", R.string.about_lib_coroutines),
    Component("ical4j", "3.2.19", "BSD-3-Clause", "https://www.ical4j.org", R.string.about_lib_ical4j),
)

/** Licence names and where their texts are published. */
private val LICENSES = listOf(
    "Apache-2.0" to "https://www.apache.org/licenses/LICENSE-2.0",
    "BSD-3-Clause" to "https://opensource.org/license/bsd-3-clause",
)

@Composable
private fun BodyText(text: String) {
    // The 4dp bottom padding is the only spacing between consecutive lines in a card.
    Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 4.dp))
}

@Composable
private fun LinkText(text: String, url: String) {
    // The handler is read here during composition because a CompositionLocal cannot be read inside
    // the onClick lambda.
    val uriHandler = LocalUriHandler.current
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.clickable { uriHandler.openUri(url) }.padding(bottom = 4.dp),
    )
}

@Composable
private fun ColumnScope.AppNameContent(context: Context) {
    val version = remember {
        // runCatching covers a failed package lookup and the elvis covers a null versionName; both
        // show "?". Without a key it is computed once per composition.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    // The version is the single format argument of version_installed.
    BodyText(stringResource(R.string.version_installed, version))
}

@Composable
private fun ColumnScope.PrivacyContent() {
    BodyText(stringResource(R.string.about_privacy_text))
}

@Composable
private fun ColumnScope.PermissionsContent() {
    BodyText(stringResource(R.string.about_permissions_text))
}

@Composable
private fun ColumnScope.BackgroundContent() {
    BodyText(stringResource(R.string.about_background_text))
}

@Composable
private fun ColumnScope.StorageContent() {
    BodyText(stringResource(R.string.about_storage_text))
}

@Composable
private fun ColumnScope.NamedaysContent(context: Context) {
    // Builds one repository per NameDayCountry entry, in declaration order, and keeps each entry's
    // current list; remembered so this runs once per composition.
    val lists = remember { NameDayCountry.entries.map { NameDayRepository(context).current(it) } }
    // Each line fills about_namedays_line with country, version, source and licence, in that
    // order.
    lists.forEach { BodyText(stringResource(R.string.about_namedays_line, it.country, it.version, it.source, it.license)) }
}

@Composable
private fun ColumnScope.LibrariesContent(context: Context) {
    LIBRARIES.forEach { c ->
        Text(listOfNotNull(c.name, c.version).joinToString(" "), style = MaterialTheme.typography.bodyLarge)
        BodyText("${c.license} · ${context.getString(c.note)}")
        // The same address serves as both the visible text and the link target.
        LinkText(c.url, c.url)
    }
}

@Composable
private fun ColumnScope.ToolsContent(context: Context) {
    // KotlinVersion.CURRENT is the version of the Kotlin standard library the app runs with,
    // formatted as major.minor.patch.
    BodyText(context.getString(R.string.about_tools_text, KotlinVersion.CURRENT.toString()))
}

@Composable
private fun ColumnScope.IconContent() {
    BodyText(stringResource(R.string.about_icon_text))
}

@Composable
private fun ColumnScope.LicensesContent() {
    // Each pair is destructured so the licence name is shown and its address is opened on tap.
    LICENSES.forEach { (name, url) -> LinkText(name, url) }
}

/**
 * What the app's diagnostics offer: the calendar report, the plain test push and the diagnostic
 * log (newest first), which can be cleared.
 */
@Composable
fun DeveloperSection(context: Context) {
    // The scope is bound to this composable, so a running calendar report is cancelled when the
    // section leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegate because the state itself is handed to
    // reportCalendars; any value written into it recomposes the text below.
    val report = remember { mutableStateOf("") }
    // The log is read once on entering composition and is refreshed only by the two buttons below,
    // not on its own.
    var log by remember { mutableStateOf(DiagLog.read(context)) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { scope.launch { reportCalendars(context, report) } }) {
            Text(stringResource(R.string.dev_calendar_report))
        }
        // Re-reading right after the push makes the new entry visible without leaving the screen.
        OutlinedButton(onClick = { DiagLog.pushPlainTest(context); log = DiagLog.read(context) }) {
            Text(stringResource(R.string.dev_plain_test))
        }
        // Clearing is followed by a re-read so the display falls back to the empty-log text.
        OutlinedButton(onClick = { DiagLog.clear(context); log = DiagLog.read(context) }) {
            Text(stringResource(R.string.dev_clear_log))
        }
    }
    // An empty string means no report has been produced yet, so nothing is shown.
    if (report.value.isNotEmpty()) {
        Text(report.value, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
    }
    Text(stringResource(R.string.dev_log_title), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
    // An empty log shows the dev_log_empty placeholder; ifEmpty is inline, so stringResource may
    // be called inside it.
    Text(
        log.ifEmpty { stringResource(R.string.dev_log_empty) },
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
}
