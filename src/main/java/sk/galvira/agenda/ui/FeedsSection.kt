/*
 * Renders the settings section for ICS subscriptions and its dialogs: the feed list with per-row
 * toggles, plus dialogs to add, edit, delete and export. FeedsSection reads the feed list and busy
 * flag from ConfigViewModel and routes every change back through its methods. Dialogs open by
 * setting saveable state to a feed id or a flag, and each dialog closes itself by resetting that
 * state. AddFeedDialog and EditFeedDialog share FeedColorChoice for picking a colour.
 * feedErrorText maps a stored error code to localized text, for both the row status and the add
 * dialog.
 */
package sk.galvira.agenda.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import android.content.Context
import kotlinx.coroutines.launch
import sk.galvira.agenda.R
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedError
import sk.galvira.agenda.feeds.FeedFetcher
import sk.galvira.agenda.feeds.FeedRepository

/**
 * Správa ICS odberov: pridať URL, naladiť názov/farbu, zapnúť/vypnúť zobrazenie, zmazať.
 */
@Composable
fun FeedsSection(vm: ConfigViewModel) {
    // Dialog state is held in rememberSaveable so an open dialog survives configuration changes.
    // Feeds are stored by id (a Long) rather than as Feed objects, which keeps the value saveable.
    var addOpen by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf<Long?>(null) }
    var removing by rememberSaveable { mutableStateOf<Long?>(null) }

    Text(
        stringResource(R.string.feeds_intro),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Each row's callbacks capture that row's id, so toggling, editing or deleting acts on the
    // right feed even when the list reorders.
    vm.feeds.forEach { feed ->
        FeedRow(
            feed = feed,
            onShownChange = { vm.setFeedShown(feed.id, it) },
            onClick = { editing = feed.id },
            onDelete = { removing = feed.id },
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adding is disabled while the view model reports work in progress, so a new add cannot
        // start during a running add or sync.
        OutlinedButton(onClick = { addOpen = true }, enabled = !vm.feedsBusy) {
            Text(stringResource(R.string.feed_add))
        }
        // Syncing is offered only when at least one feed exists.
        if (vm.feeds.isNotEmpty()) {
            OutlinedButton(
                onClick = { vm.syncFeedsNow() },
                enabled = !vm.feedsBusy,
            ) { Text(stringResource(R.string.feed_sync_now)) }
        }
        if (vm.feedsBusy) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }

    if (addOpen) AddFeedDialog(vm) { addOpen = false }

    // The id is looked up again on every recomposition. If the feed disappears from vm.feeds, find
    // returns null and the dialog closes without resetting editing.
    val feedToEdit = vm.feeds.find { it.id == editing }
    if (feedToEdit != null) {
        // Saving clears editing right after handing the values to the view model. Dismissing
        // clears it without saving.
        EditFeedDialog(feedToEdit, onDismiss = { editing = null }) { name, color ->
            vm.editFeed(feedToEdit.id, name, color)
            editing = null
        }
    }
    // The delete confirmation uses the same id lookup as editing. The feed's current name is
    // placed into the confirmation text.
    val feedToRemove = vm.feeds.find { it.id == removing }
    if (feedToRemove != null) {
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(
                    onClick = { vm.removeFeed(feedToRemove.id); removing = null },
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.feed_remove_title)) },
            text = { Text(stringResource(R.string.feed_remove_text, feedToRemove.name)) },
        )
    }
}

/**
 * Draws one feed row. A tap anywhere outside the switch and delete button opens editing, because
 * the clickable modifier covers the whole row.
 */
@Composable
private fun FeedRow(
    feed: Feed,
    onShownChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ColorDot(feed.color)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(feed.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                FeedFetcher.shortForm(feed.url),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status line turns to the error colour whenever the feed carries an error, even
            // though it still shows the last-sync line beneath.
            Text(
                feedStatus(feed),
                color = if (feed.error != null) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch mirrors feed.enabled and reports the new value without changing local state.
        // The row updates only when vm.feeds changes.
        Switch(
            checked = feed.enabled,
            onCheckedChange = onShownChange,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, null) }
    }
}

/**
 * Builds the status text. It is composable only because it reads string resources and the local
 * context.
 */
@Composable
private fun feedStatus(feed: Feed): String {
    val ctx = LocalContext.current
    // The last successful sync is shown as the locale's date format followed by its time format,
    // separated by a space. With no successful sync, the "never" text is used instead.
    val synced = feed.lastSuccess?.let {
        stringResource(R.string.feed_synced, "${DateFormat.getDateFormat(ctx).format(it)} ${DateFormat.getTimeFormat(ctx).format(it)}")
    } ?: stringResource(R.string.feed_never)
    // Without an error the status is just the sync line. With one, the error line comes first and
    // the sync line follows after a newline, so the row shows two lines.
    val err = feed.error ?: return synced
    return "${stringResource(R.string.feed_error_line, feedErrorText(err))}\n$synced"
}

/** Chybový kód odberu → lokalizovaný popis. */
@Composable
fun feedErrorText(error: String): String = feedErrorText(LocalContext.current, error)

/**
 * Non-composable variant, usable from coroutines and click handlers where LocalContext cannot be
 * read.
 */
fun feedErrorText(context: Context, error: String): String {
    // An error code that yields an HTTP status takes priority and is formatted into the HTTP
    // message before the named codes are checked.
    FeedError.httpCode(error)?.let { return context.getString(R.string.feed_err_http, it) }
    // Any code not matched here, including unknown ones, falls back to the generic network error
    // text.
    val rid = when (error) {
        FeedError.INVALID_URL -> R.string.feed_err_invalid
        FeedError.TOO_LARGE -> R.string.feed_err_too_large
        FeedError.PARSE -> R.string.feed_err_parse
        FeedError.NOT_ICS -> R.string.feed_err_not_ics
        else -> R.string.feed_err_network
    }
    return context.getString(rid)
}

@Composable
private fun AddFeedDialog(vm: ConfigViewModel, onDismiss: () -> Unit) {
    // The scope is tied to this dialog's composition, so the add coroutine is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var url by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // The default colour cycles through the palette by the current feed count. With 10 feeds and 8
    // colours, 10 % 8 = 2, so the third colour is preselected. It is computed once, when the state
    // is first created.
    var color by rememberSaveable { mutableStateOf(FEED_COLORS[vm.feeds.size % FEED_COLORS.size]) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Busy comes from the view model rather than local state, so it also reflects a sync started
    // elsewhere.
    val busy = vm.feedsBusy
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy && url.isNotBlank(),
                onClick = {
                    scope.launch {
                        // Only the URL is trimmed; the name and colour go through unchanged. On
                        // failure the dialog stays open and shows the matching error text.
                        when (val r = vm.addFeed(url.trim(), name, color)) {
                            is FeedRepository.AddResult.Added -> onDismiss()
                            // Invalid URLs reuse the shared error-code mapping. Duplicates use
                            // their own string because no feed error code is involved.
                            FeedRepository.AddResult.InvalidUrl -> error = feedErrorText(ctx, FeedError.INVALID_URL)
                            FeedRepository.AddResult.AlreadyAdded -> error = ctx.getString(R.string.feed_err_duplicate)
                            is FeedRepository.AddResult.Failed -> error = feedErrorText(ctx, r.error)
                        }
                    }
                },
            ) { Text(stringResource(R.string.feed_validate_add)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.feed_add)) },
        text = {
            Column {
                // Any edit to the URL clears the previous error, so a stale message never sits
                // under changed input.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it; error = null },
                    enabled = !busy,
                    label = { Text(stringResource(R.string.feed_url)) },
                    placeholder = { Text("https://…") },
                    singleLine = true,
                    isError = error != null,
                    supportingText = error?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The name field may be left blank. It is passed on as typed, leaving any
                // defaulting to addFeed.
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    enabled = !busy,
                    label = { Text(stringResource(R.string.feed_name_hint)) },
                    placeholder = { Text(stringResource(R.string.feed_name_placeholder)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The chosen colour stays in this dialog's state until the add succeeds.
                FeedColorChoice(color) { color = it }
                // While busy, the fields and buttons are disabled and a progress line is shown
                // instead.
                if (busy) {
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.feed_adding), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
    )
}

/**
 * Edits only the name and colour. The URL is shown read-only.
 */
@Composable
private fun EditFeedDialog(feed: Feed, onDismiss: () -> Unit, onSave: (String, Int) -> Unit) {
    // Keying the saved state on feed.id makes a different feed start from its own values instead
    // of reusing the previous feed's edits.
    var name by rememberSaveable(feed.id) { mutableStateOf(feed.name) }
    var color by rememberSaveable(feed.id) { mutableStateOf(feed.color) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name, color) }) { Text(stringResource(R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.feed_edit_title)) },
        text = {
            Column {
                Text(
                    FeedFetcher.shortForm(feed.url),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.feed_name_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                FeedColorChoice(color) { color = it }
            }
        },
    )
}

/**
 * Shows the palette swatches plus a button that opens a custom colour dialog. Whichever is picked
 * is reported through onChange.
 */
@Composable
private fun FeedColorChoice(color: Int, onChange: (Int) -> Unit) {
    // Whether the custom colour dialog is open is kept here and survives configuration changes.
    var custom by rememberSaveable { mutableStateOf(false) }
    Text(stringResource(R.string.feed_color), style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(6.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A swatch is highlighted only on an exact Int match. A custom colour outside the palette
        // leaves every swatch unselected.
        FEED_COLORS.forEach { c ->
            val selected = c == color
            Spacer(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(c))
                    .border(
                        if (selected) 3.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        CircleShape,
                    )
                    .clickable { onChange(c) },
            )
        }
        // The palette button sits inside the same FlowRow, so it wraps together with the swatches.
        IconButton(onClick = { custom = true }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Palette, null)
        }
    }
    // A confirmed custom colour is reported and also closes the colour dialog. Cancelling just
    // closes it.
    if (custom) ColorDialog(color, { custom = false }) { onChange(it); custom = false }
}

/** Export konfigu dialog: odbery len po výslovnom opt-ine. */
@Composable
fun ExportDialog(feedCount: Int, onDismiss: () -> Unit, onExport: (Boolean) -> Unit) {
    // Including feeds starts unchecked on every opening, so the export contains subscriptions only
    // after the user opts in.
    var withFeeds by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onExport(withFeeds) }) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.export_title)) },
        text = {
            Column {
                // The whole row toggles the option, not only the checkbox.
                Row(
                    Modifier.fillMaxWidth().clickable { withFeeds = !withFeeds },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = withFeeds, onCheckedChange = { withFeeds = it })
                    Text(stringResource(R.string.export_include_feeds, feedCount), style = MaterialTheme.typography.bodyLarge)
                }
                // The warning text appears only while feeds are included.
                if (withFeeds) {
                    Text(
                        stringResource(R.string.export_feeds_warning),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
    )
}

/**
 * ARGB values written as Long literals, because those above 0x7FFFFFFF do not fit an Int literal.
 * toInt keeps the low 32 bits, giving the packed Int that Color(Int) expects.
 */
private val FEED_COLORS = listOf(
    0xFF8E24AA, 0xFF3949AB, 0xFF1E88E5, 0xFF00897B,
    0xFF43A047, 0xFFFDD835, 0xFFFB8C00, 0xFFE53935,
).map { it.toInt() }
