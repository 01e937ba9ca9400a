/*
 * Shows one feed occurrence on a Compose screen. The activity localizes its context from the
 * stored language, reads the calendar id, uid and begin time from its intent, and passes them to
 * EventDetailScreen. That screen loads the feed and occurrence off the main thread, then shows
 * either a missing-feed message or DetailContent. DetailContent lays out the header, time, place,
 * description, source link, last-refresh note and collapsible diagnostics. LinkedText renders
 * descriptions, and openUri launches outside apps for the map and source buttons.
 */
package sk.galvira.agenda.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.galvira.agenda.R
import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedOccurrence
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.locale.Locales
import sk.galvira.agenda.logic.DetailFormat
import sk.galvira.agenda.settings.Language
import sk.galvira.agenda.settings.SettingsRepository


/**
 * Detail of a single occurrence.
 */
class EventDetailActivity : AppCompatActivity() {

    /**
     * Android calls attachBaseContext before onCreate, which overwrites this default, so the
     * screen always receives the stored setting.
     */
    private var language: Language = Language.EN

    override fun attachBaseContext(newBase: Context) {
        // The settings are read synchronously because the base context has to be wrapped before
        // the activity resolves any resource; after that, every stringResource on the screen uses
        // the chosen language.
        language = SettingsRepository(newBase).getBlocking().language
        super.attachBaseContext(Locales.localized(newBase, language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Missing extras fall back to 0 and an empty uid; FeedRepository.find then decides what
        // matches, and a null result shows the feed-missing message.
        val calendarId = intent.getLongExtra(EXTRA_CALENDAR_ID, 0L)
        val uid = intent.getStringExtra(EXTRA_UID).orEmpty()
        val begin = intent.getLongExtra(EXTRA_BEGIN, 0L)

        setContent {
            AgendaTheme {
                EventDetailScreen(
                    feedId = Feed.feedId(calendarId),
                    uid = uid,
                    begin = begin,
                    language = language,
                    onClose = { finish() },
                )
            }
        }
    }

    companion object {
        private const val EXTRA_CALENDAR_ID = "calendarId"
        private const val EXTRA_UID = "uid"
        private const val EXTRA_BEGIN = "begin"
        private const val EXTRA_END = "end"

        /**
         * Launchers must build the intent here, because the extra keys are private to this
         * companion.
         */
        fun intent(
            context: Context,
            calendarId: Long,
            uid: String,
            begin: Long,
            end: Long,
        ): Intent = Intent(context, EventDetailActivity::class.java)
            .putExtra(EXTRA_CALENDAR_ID, calendarId)
            .putExtra(EXTRA_UID, uid)
            .putExtra(EXTRA_BEGIN, begin)
            .putExtra(EXTRA_END, end)
    }
}

/**
 * Owns the load state for one occurrence and picks what the scaffold body shows; the back button
 * only calls onClose, which the activity maps to finish().
 */
@Composable
private fun EventDetailScreen(
    feedId: Long,
    uid: String,
    begin: Long,
    language: Language,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The state is kept with remember, not rememberSaveable, so a recreated activity starts again
    // at Loading and repeats the lookup.
    var state by remember { mutableStateOf<DetailState>(DetailState.Loading) }
    // The effect is keyed on all three lookup values; if any of them changes, the running load is
    // cancelled and a new one starts.
    LaunchedEffect(feedId, uid, begin) {
        state = withContext(Dispatchers.IO) {
            // A found pair is destructured into Ready even when its occurrence is null;
            // DetailContent handles that case. Only a null pair becomes FeedGone.
            FeedRepository.find(context, feedId, uid, begin)
                ?.let { (feed, occurrence) -> DetailState.Ready(feed, occurrence) } ?: DetailState.FeedGone
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (val s = state) {
                // While loading, the column stays empty rather than showing a progress indicator.
                DetailState.Loading -> Unit
                DetailState.FeedGone -> Text(
                    stringResource(R.string.detail_feed_missing),
                    style = MaterialTheme.typography.bodyLarge,
                )
                is DetailState.Ready -> DetailContent(s.feed, s.occurrence, language)
            }
        }
    }
}

/**
 * Lays out the column from top to bottom; the header row is drawn before the occurrence null
 * check, so a missing event still shows which feed it came from.
 */
@Composable
private fun DetailContent(feed: Feed, occurrence: FeedOccurrence?, language: Language) {
    val context = LocalContext.current
    // Feed color dot and name above the title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(
            Modifier
                .size(12.dp)
                .background(Color(feed.color), CircleShape),
        )
        Text(
            feed.name,
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // The early return skips time, place, description, links, the refresh note and the diagnostics
    // when the occurrence is absent.
    if (occurrence == null) {
        Text(stringResource(R.string.detail_missing), style = MaterialTheme.typography.bodyLarge)
        return
    }
    // A blank or whitespace-only title is shown as an em dash instead of an empty heading.
    Text(
        occurrence.title.ifBlank { "\u2014" },
        style = MaterialTheme.typography.headlineSmall,
    )
    // The 12- or 24-hour clock follows the device setting, independent of the app language passed
    // alongside it.
    val use24h = DateFormat.is24HourFormat(context)
    IconLine(
        icon = Icons.Outlined.Schedule,
        text = DetailFormat.whenText(
            occurrence.begin, occurrence.end, occurrence.allDay,
            language, use24h, ZoneId.systemDefault(),
            allDayLabel = stringResource(R.string.all_day),
        ),
    )
    occurrence.location?.let { place ->
        IconLine(icon = Icons.Outlined.Place, text = place)
        TextButton(
            onClick = {
                openUri(context, Uri.parse("geo:0,0?q=" + Uri.encode(place)))
            },
        ) { Text(stringResource(R.string.detail_open_map)) }
    }
    occurrence.description?.let { description ->
        HorizontalDivider()
        LinkedText(description)
    }
    occurrence.url?.let { url ->
        TextButton(onClick = { openUri(context, Uri.parse(url)) }) {
            Text(stringResource(R.string.detail_open_source))
        }
    }
    HorizontalDivider()
    // Without a recorded successful refresh the note shows an em dash; otherwise it joins the
    // device's date and time formats with a space.
    val updated = feed.lastSuccess?.let { last ->
        DateFormat.getDateFormat(context).format(last) + " " + DateFormat.getTimeFormat(context).format(last)
    } ?: "\u2014"
    Text(
        stringResource(R.string.detail_feed_note, updated),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    TechnicalData(occurrence)
    Spacer(Modifier.height(8.dp))
}

/**
 * Collapsible diagnostics: the raw time lines, the parsed all-day flag, begin/end and zone,
 * and the app version.
 */
@Composable
private fun TechnicalData(occurrence: FeedOccurrence) {
    val context = LocalContext.current
    // rememberSaveable keeps the expanded state across rotation, unlike the load state above.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton(
        onClick = { open = !open },
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            stringResource(R.string.detail_tech_show),
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // When collapsed, the version lookup and the text building are both skipped.
    if (!open) return
    // The version is looked up once per expansion. A failed lookup or a null versionName both show
    // "?".
    val version = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "?"
    }
    val text = buildString {
        // An empty raw string is replaced with a placeholder so the block never starts with a
        // blank line.
        append(occurrence.raw.ifEmpty { "(no time lines)" })
        append("\n=> allDay=").append(occurrence.allDay)
        // Instant prints UTC in ISO-8601; for example, 0 becomes 1970-01-01T00:00:00Z. The zone
        // line lets a reader relate it to local time.
        append("\n   begin=").append(Instant.ofEpochMilli(occurrence.begin))
        append("\n   end=").append(Instant.ofEpochMilli(occurrence.end))
        append("\n   zone=").append(ZoneId.systemDefault().id)
        append("\n   AgendaWidget ").append(version)
    }
    // Selectable so the diagnostics can be copied.
    SelectionContainer {
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun IconLine(icon: ImageVector, text: String) {
    // Top alignment keeps the icon beside the first line when long text wraps.
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text,
            modifier = Modifier
                .padding(start = 12.dp)
                .fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Read-only HTML/plain description rendered through a themed TextView: `Html.fromHtml` for tags,
 * `Linkify` for bare URLs, e-mail addresses and phone numbers, merged into one Spannable.
 */
@Composable
private fun LinkedText(text: String) {
    // Both colors are read during composition because the update lambda is not composable and
    // cannot read MaterialTheme itself.
    val color = MaterialTheme.colorScheme.onSurface.toArgb()
    val linkColor = MaterialTheme.colorScheme.primary.toArgb()
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = {
            TextView(it).apply {
                // This plain float setter is in sp, so the text scales with the user's font size.
                textSize = 16f
                setTextIsSelectable(true)
            }
        },
        update = { tv ->
            tv.setTextColor(color)
            tv.setLinkTextColor(linkColor)
            val html = if (HTML.containsMatchIn(text)) {
                // Raw newlines are turned into <br> first, because fromHtml collapses them into
                // spaces.
                Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
            } else {
                // Plain text is not Spanned, so the span copy below is skipped and only Linkify
                // adds links.
                text
            }
            val spannable = SpannableString(html)
            Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS or Linkify.EMAIL_ADDRESSES)
            // Linkify drops existing URLSpans: copy the ones from Html.fromHtml back so <a> links stay tappable.
            if (html is Spanned) {
                // Each anchor span is reattached at its original range; since SpannableString
                // copies the text unchanged, the offsets still line up.
                for (span in html.getSpans(0, html.length, URLSpan::class.java)) {
                    spannable.setSpan(span, html.getSpanStart(span), html.getSpanEnd(span), 0)
                }
            }
            tv.text = spannable
            tv.movementMethod = LinkMovementMethod.getInstance()
        },
    )
}

/**
 * Opens any URI with ACTION_VIEW; when no installed app can handle it, a short toast is shown
 * instead of letting the exception end the activity.
 */
private fun openUri(context: Context, uri: Uri) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.detail_no_app, Toast.LENGTH_SHORT).show()
    }
}

// Only known tags switch to Html.fromHtml; text that merely contains something tag-shaped
// (e.g. "<3") stays plain.
private val HTML = Regex("<(br|p|a|b|i|u|ul|ol|li|div|span|strong|em)[\\s>/]", RegexOption.IGNORE_CASE)
