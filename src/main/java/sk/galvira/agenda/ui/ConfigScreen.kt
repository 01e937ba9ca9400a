/*
 * Builds the settings screen from the view model's draft. ConfigScreen reads vm.draft once per
 * composition and lays out a scrollable column: the preview first, then one card per settings
 * group, each card's body coming from its own content object or function. Edits go through
 * view-model calls such as update, toggleCalendar and toggleNameDayCountry. Saving, closing,
 * permission requests, language changes, export and import are handed to the caller's callbacks.
 * The About dialog's open flag belongs to this screen alone and is independent of the draft.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import sk.galvira.agenda.R
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.NameDayCountry

/**
 * The settings screen: top bar with Cancel / Save and the About button, the live preview and one
 * card per group of settings, all editing the view model's draft.
 */
@Composable
fun ConfigScreen(
    vm: ConfigViewModel,
    onRequestPermission: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onLanguageChanged: (Language) -> Unit,
    onExport: (withFeeds: Boolean) -> Unit,
    onImport: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    // Read once here and passed to the preview model, the version card and the About content.
    val context = LocalContext.current
    // A null draft means the stored settings are not loaded yet; the top bar actions still receive
    // it, null or not.
    val draft = vm.draft
    // rememberSaveable keeps the About dialog open across rotation and other activity recreation.
    var aboutOpen by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                navigationIcon = {
                    IconButton(onClick = { aboutOpen = true }) {
                        // The navigation slot holds the About button rather than a back arrow.
                        Icon(Icons.Outlined.Info, stringResource(R.string.about))
                    }
                },
                actions = { TopBarActions(onClose, draft, onSave).run { invoke() } },
            )
        },
    ) { inner ->
        // Nothing but the bar until the stored settings are loaded.
        if (draft == null) return@Scaffold
        // The whole body scrolls as one column, so the preview at the top scrolls away with the
        // cards below it.
        Column(Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState())) {
            // The activity's context is already in the chosen language.
            ConfigScreenPreviewSection(vm, vm.previewModel(context, draft), isSystemInDarkTheme())()
            // Cards get a 16dp side margin; the preview above sets its own padding.
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The calendars card appears only once vm.hasPermission is true; until then the
                // access card takes its place.
                if (!vm.hasPermission) {
                    SettingsCard(stringResource(R.string.card_calendar_access)) {
                        Text(stringResource(R.string.permission_text), style = MaterialTheme.typography.bodyMedium)
                        // This only calls the caller's callback; the card changes when
                        // vm.hasPermission or vm.permissionDenied change.
                        Button(onClick = onRequestPermission) { Text(stringResource(R.string.permission_grant)) }
                        // After a refusal the system may not ask again: offer the app's settings.
                        if (vm.permissionDenied) {
                            TextButton(onClick = onOpenAppSettings) {
                                Text(stringResource(R.string.permission_open_settings))
                            }
                        }
                    }
                } else {
                    SettingsCard(stringResource(R.string.card_calendars)) { CalendarsSettingsContent(vm, draft).run { invoke() } }
                }
                SettingsCard(stringResource(R.string.card_language)) {
                    SettingsCardLanguage(draft, onLanguageChanged).run { Content() }
                }
                // The agenda card stacks two pieces in one column: the days settings first, then
                // the dropdowns.
                SettingsCard(stringResource(R.string.card_agenda)) {
                    // this is the card's ColumnScope, passed explicitly to the days content.
                    DaysSettingsContent(draft, vm)(this)
                    ConfigScreenDropdownsSection(draft, vm).run { Content() }
                }
                // Export and import go down unchanged; WidgetSettingsContent decides whether to
                // ask about feeds first.
                SettingsCard(stringResource(R.string.card_widget)) { WidgetSettingsContent(draft, vm, onExport, onImport) }
                SettingsCard(stringResource(R.string.card_rows)) { RowSettingsCardContent(draft, vm)() }
                SettingsCard(stringResource(R.string.card_current)) { CurrentEventSettingsContent(draft, vm).run { Content() } }
                SettingsCard(stringResource(R.string.card_name_days)) { ConfigScreenNameDaysSection(vm, draft).run { Content() } }
                // The feeds content is given only vm, not the draft.
                SettingsCard(stringResource(R.string.card_feeds)) { FeedsSettingsContent(vm)(this) }
                SettingsCard(stringResource(R.string.card_version)) { VersionSettingsContent(context)(this) }
                // Bottom space so the last card does not sit flush with the end of the scroll.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // Drawn outside the Scaffold body, so About can open even while the draft is still null.
    if (aboutOpen) {
        // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the inner
        // Scaffold can span the screen width.
        Dialog(
            onDismissRequest = { aboutOpen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Both the back arrow and a dismiss request, such as a back press or an outside tap,
            // clear aboutOpen.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text(stringResource(R.string.about)) },
                        navigationIcon = {
                            IconButton(onClick = { aboutOpen = false }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            }
                        },
                    )
                },
                content = { AboutDialogContent(context)(it) },
            )
        }
    }
}

/** A tick per device calendar; without a stored selection the visible ones are ticked. */
@Composable
fun CalendarsSection(vm: ConfigViewModel, draft: AgendaSettings) {
    // Only a null selection falls back to the visible calendars; a stored empty set ticks nothing.
    // Example: calendar 1 is visible, calendar 2 is hidden and there is no stored selection, so
    // only 1 is ticked.
    val selected = draft.selectedCalendarIds ?: vm.calendars.filter { it.visible }.map { it.id }.toSet()
    // calendarsLoaded keeps the empty message from appearing while the list is still loading.
    if (vm.calendarsLoaded && vm.calendars.isEmpty()) {
        Text(stringResource(R.string.no_calendars_found), style = MaterialTheme.typography.bodyMedium)
    }
    vm.calendars.forEach { cal ->
        val checked = cal.id in selected
        // The row and the checkbox both send the wanted new state: the row sends the negation of
        // checked, the box sends its own value.
        Row(
            Modifier.fillMaxWidth().clickable { vm.toggleCalendar(cal.id, !checked) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = { vm.toggleCalendar(cal.id, it) })
            ColorDot(cal.color)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(cal.displayName, style = MaterialTheme.typography.bodyLarge)
                Text(
                    cal.accountName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** The name-day switch and, while it is on, a tick per country's list. */
@Composable
fun NameDaysSection(vm: ConfigViewModel, draft: AgendaSettings) {
    // The change is stored through vm.update as a copy of the settings.
    SwitchRow(stringResource(R.string.name_days_show), draft.nameDaysEnabled) { v ->
        vm.update { it.copy(nameDaysEnabled = v) }
    }
    // Switching off only hides the ticks; nameDaysCountries keeps its value for when the switch is
    // turned on again.
    if (!draft.nameDaysEnabled) return
    // One row per enum entry, in declaration order.
    NameDayCountry.entries.forEach { country ->
        val checked = country in draft.nameDaysCountries
        // As with calendars, the row click and the checkbox both pass the target state to
        // toggleNameDayCountry.
        Row(
            Modifier.fillMaxWidth().clickable { vm.toggleNameDayCountry(country, !checked) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = { vm.toggleNameDayCountry(country, it) })
            // Only SK has its own label; every other entry uses the name_days_cz string.
            Text(
                stringResource(if (country == NameDayCountry.SK) R.string.name_days_sk else R.string.name_days_cz),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
