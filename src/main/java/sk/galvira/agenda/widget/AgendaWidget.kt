/*
 * Renders an agenda as a Glance app widget from a WidgetModel, with settings kept in
 * preferences-backed widget state. provideGlance reads the stored token, advances the stored
 * generation and loads a first model, then hands these to provideSession, which composes for as
 * long as the session lives. Inside the composition, a token change reloads the model and advances
 * the generation again, and the generation plus the refreshing flag choose between two tree
 * shapes. AgendaContent draws a header row and then either a message or a lazy list of days whose
 * rows go to NameDayRow, EventRow or MessageRow. DiagLog records session start and end, redraws
 * and composition errors.
 */
package sk.galvira.agenda.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.model.EventStatus
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.ui.ConfigActivity


/**
 * The Glance widget that renders the agenda.
 */
class AgendaWidget : GlanceAppWidget() {

    // Exact: the layout is composed for the widget's actual size.
    override val sizeMode: SizeMode = SizeMode.Exact

    // Declared state definition: Preferences-backed widget state.
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Logs the error with the widget id first, then calls the base implementation so its default
     * handling still applies.
     */
    override fun onCompositionError(
        context: Context,
        glanceId: GlanceId,
        appWidgetId: Int,
        throwable: Throwable,
    ) {
        // Record the error, then keep the default behavior.
        DiagLog.log(context, "glance error w$appWidgetId", throwable)
        super.onCompositionError(context, glanceId, appWidgetId, throwable)
    }

    /**
     * The setup steps here run once per session, before any composition. The widget id stays in
     * DiagLog.liveSessions for as long as provideSession runs.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The framework's real id; 0 if it can't be resolved.
        val appWidgetId = runCatching {
            // Any exception from resolving the id yields 0, so the logs and liveSessions then use
            // 0 for this session.
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        }.getOrDefault(0)

        // Read the stored token and bump the stored generation before the
        // session starts, then load the initial model.
        val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        val initialToken = state[WidgetKeys.TOKEN] ?: 0L
        // The generation read is advanced by one for each new session. A stored 4, or a missing
        // key (treated as 0, giving 1), becomes 5 or 1 before anything is drawn.
        val initialGeneration = (state[WidgetKeys.GENERATION] ?: 0L) + 1L
        updateAppWidgetState(context, id) { it[WidgetKeys.GENERATION] = initialGeneration }
        // The model is loaded before composition starts, so the first frame already has data
        // without waiting inside the effect.
        val initialModel = WidgetLoader.load(context)

        DiagLog.log(context, "session start w$appWidgetId")
        DiagLog.liveSessions.add(appWidgetId)
        try {
            // provideSession returns Nothing, so this call never completes normally. The finally
            // block runs only when the session is cancelled or throws.
            provideSession(context, id, initialModel, initialToken, initialGeneration, appWidgetId)
        } finally {
            DiagLog.liveSessions.remove(appWidgetId)
            DiagLog.log(context, "session end w$appWidgetId")
        }
    }

    /**
     * Holds the composition for one session. Values from provideGlance seed its remembered state,
     * and later changes arrive through currentState.
     */
    private suspend fun provideSession(
        context: Context,
        id: GlanceId,
        initialModel: WidgetModel,
        initialToken: Long,
        initialGeneration: Long,
        appWidgetId: Int,
    ): Nothing {
        provideContent {
            // currentState reflects each updateAppWidgetState write, which triggers recomposition.
            // A missing TOKEN is read as 0 and a missing REFRESHING as false.
            val prefs = currentState<Preferences>()
            val token = prefs[WidgetKeys.TOKEN] ?: 0L
            val refreshingFlag = prefs[WidgetKeys.REFRESHING] ?: false

            // remember keeps the model and the generation across recompositions within this
            // session. A new session starts again from the values passed in.
            val modelState = remember { mutableStateOf(initialModel) }
            val generationState = remember { mutableStateOf(initialGeneration) }

            // Reload only when the token differs from the one the session
            // started with; each reload bumps and stores the generation.
            LaunchedEffect(token) {
                // Skipping when the token equals the session's starting token keeps the first
                // composition from reloading the model loaded in provideGlance. Because the effect
                // is keyed on token, a later change cancels any reload still running and starts a
                // new one. A change back to the starting token reloads nothing.
                if (token == initialToken) return@LaunchedEffect
                modelState.value = WidgetLoader.load(context)
                // The generation is bumped in memory and persisted, so the next session starts
                // above it. A session that began at 5 and reloads once stores 6.
                generationState.value += 1
                updateAppWidgetState(context, id) {
                    it[WidgetKeys.GENERATION] = generationState.value
                }
                DiagLog.log(context, "redrawn w$appWidgetId g${generationState.value}")
            }

            // Odd generation/refresh parity wraps the content in a full-size
            // Box, so every change switches the composed structure.
            val flipped = (generationState.value + if (refreshingFlag) 1L else 0L) % 2L == 1L
            // Example: at generation 5 with refreshing false, (5 + 0) % 2 is 1, so the Box wrapper
            // is used. Setting refreshing to true makes (5 + 1) % 2 equal 0, so it is dropped.
            // Each reload or refreshing toggle therefore flips the shape.
            if (flipped) {
                Box(modifier = GlanceModifier.fillMaxSize()) {
                    AgendaContent(context, modelState.value, refreshingFlag, appWidgetId)
                }
            } else {
                AgendaContent(context, modelState.value, refreshingFlag, appWidgetId)
            }
        }
    }
}

/** Medium weight for the default font; a custom font family stays at normal weight. */
fun mediumFor(family: FontFamily?): FontWeight =
    if (family == null) FontWeight.Medium else FontWeight.Normal

/**
 * Builds the configure intent for ConfigActivity and carries the widget id. NEW_TASK is needed
 * because the start comes from outside an activity, and CLEAR_TOP reuses an instance already in
 * the task.
 */
private fun settingsIntent(context: Context, appWidgetId: Int): Intent =
    Intent(context, ConfigActivity::class.java).apply {
        action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Marks the launch as coming from an existing widget.
        putExtra(ConfigActivity.EXTRA_FROM_WIDGET, true)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

/**
 * Lays out the whole widget for the size Glance reports. Style-derived colors, font and scale are
 * computed once here and passed down to every row.
 */
@Composable
fun AgendaContent(context: Context, model: WidgetModel, refreshing: Boolean, appWidgetId: Int) {
    val size = LocalSize.current
    // At 200dp the layout is compact but not narrow. At 150dp it is both.
    val compact = size.width < 230.dp
    val narrow = size.width < 160.dp
    val s = model.style
    // Keyed on the style, so GlanceColors is rebuilt only when the style changes.
    val c = remember(s) { GlanceColors(s) }
    // Without a custom family, fontFamily stays null, and mediumFor then gives titles Medium
    // weight.
    val fontFamily = s.fontFamily?.let { FontFamily(it) }
    val scale = s.fontScale
    // The 16dp subtracted matches the 8dp horizontal padding on each side of the Column. A 250dp
    // widget gives the time column 234dp of width to work from.
    val timeColumn = WidgetColors.timeColumnDp((size.width.value - 16f), scale, compact).dp

    // One action serves both the header and a message body that opens settings.
    val openSettings = actionStartActivity(settingsIntent(context, appWidgetId))

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .background(c.widgetBg)
            .cornerRadius(s.widgetCorners.widgetRadius.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header helper's result is invoked with this Row's scope, so its children are
            // placed in the header row.
            HeaderRowContent(narrow, model, c, scale, fontFamily, refreshing, s, openSettings)(this)
        }

        when (val body = model.body) {
            is WidgetBody.Message -> {
                // The body is tappable only when the message says it opens settings. Otherwise the
                // modifier is passed through unchanged.
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(12.dp)
                        .let { if (body.opensSettings) it.clickable(openSettings) else it },
                    contentAlignment = Alignment.Center,
                ) { MessageBody(body, c, scale, fontFamily)() }
            }
            is WidgetBody.Days -> LazyColumn(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                // Each day contributes a header item followed by its rows, laid out either in one
                // card or as separate items.
                body.days.forEach { day ->
                    item { DayHeader(day, c, scale, fontFamily)(this) }
                    // rowGap becomes bottom padding under each standalone row or under the whole
                    // card.
                    val rowGap = s.eventGap.dp.dp
                    if (s.groupInCard) {
                        // Events and name days share one card; messages are listed separately below.
                        val cardRows = day.rows.filter { it !is RowItem.Message }
                        // A day whose rows are all messages gets no empty card, only its message
                        // items.
                        if (cardRows.isNotEmpty()) {
                            item {
                                // With dividers or row backgrounds, the card adds 8dp side
                                // padding. Without them, rows run to the card's edges.
                                val cardPad = s.showDividers || s.rowBackground
                                Column(
                                    modifier = GlanceModifier
                                        .fillMaxWidth()
                                        .padding(bottom = rowGap)
                                        .background(c.cardBg)
                                        .cornerRadius(s.eventCorners.widgetRadius.dp)
                                        .padding(horizontal = if (cardPad) 8.dp else 0.dp),
                                ) {
                                    // Rows inside the card get no gap and no corner radius,
                                    // because the card supplies the spacing and the rounding.
                                    // Glance draws only the first ten children of a Column, so
                                    // the rows and their dividers go in nested Columns: five rows
                                    // to a group, ten groups to a block.
                                    cardRows.withIndex().chunked(5).chunked(10).forEach { block ->
                                    Column(modifier = GlanceModifier.fillMaxWidth()) { block.forEach { group ->
                                    Column(modifier = GlanceModifier.fillMaxWidth()) { group.forEach { (i, row) ->
                                        when (row) {
                                            is RowItem.NameDay -> NameDayRow(
                                                row, s, c, fontFamily, scale, compact, timeColumn,
                                                gap = 0.dp, radiusOverride = 0.dp,
                                            )
                                            is RowItem.Event -> EventRow(
                                                row, s, c, fontFamily, scale, compact, timeColumn,
                                                gap = 0.dp, radiusOverride = 0.dp,
                                            )
                                            else -> Unit
                                        }
                                        // i comes from withIndex before chunking, so it counts
                                        // across all groups. With 23 rows, there are groups of 5,
                                        // 5, 5, 5 and 3, and dividers follow rows 0 through 21 but
                                        // not row 22.
                                        if (i < cardRows.lastIndex) {
                                            Box(
                                                modifier = GlanceModifier
                                                    .fillMaxWidth()
                                                    .padding(horizontal = 8.dp)
                                                    .height(1.dp)
                                                    .background(c.divider),
                                            ) {}
                                        }
                                    } } } }
                                    }
                                }
                            }
                        }
                        // Messages render outside the card.
                        val messages = day.rows.filterIsInstance<RowItem.Message>()
                        // Each message becomes its own lazy item beneath the card.
                        items(messages) { message ->
                            MessageRow(message, c, fontFamily, scale)
                        }
                    } else {
                        // Without a card, every row is its own lazy item with the style gap below
                        // it and its own corner radius, since radiusOverride is null.
                        items(day.rows) { row ->
                            when (row) {
                                is RowItem.NameDay -> NameDayRow(
                                    row, s, c, fontFamily, scale, compact, timeColumn,
                                    gap = rowGap, radiusOverride = null,
                                )
                                is RowItem.Event -> EventRow(
                                    row, s, c, fontFamily, scale, compact, timeColumn,
                                    gap = rowGap, radiusOverride = null,
                                )
                                is RowItem.Message -> MessageRow(row, c, fontFamily, scale)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The tiny coloured source marker (bar / dot) or nothing. */
@Composable
internal fun ColorMarkerView(
    marker: ColorMarker, color: ColorProvider, slot: Dp, dotPad: Dp, scale: Float,
) {
    // The dot diameter grows with the font scale.
    val d = WidgetColors.dotDp(scale).dp
    when (marker) {
        // The bar sits at the start of the slot, inset 4dp from top and bottom.
        ColorMarker.BAR -> Box(
            modifier = GlanceModifier.width(slot).fillMaxHeight()
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                modifier = GlanceModifier.width(WidgetColors.BAR_WIDTH_DP.dp).fillMaxHeight()
                    .background(color).cornerRadius(3.dp),
            ) {}
        }
        // The dot is offset by dotPad and centered vertically. A radius of half its size makes it
        // round.
        ColorMarker.DOT -> Box(
            modifier = GlanceModifier.width(slot).fillMaxHeight()
                .padding(start = dotPad),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                modifier = GlanceModifier.width(d).height(d)
                    .background(color).cornerRadius(d / 2),
            ) {}
        }
        // NONE still reserves the slot width, so row text lines up with rows that have a marker.
        ColorMarker.NONE -> Box(
            modifier = GlanceModifier.width(slot).fillMaxHeight().padding(0.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                modifier = GlanceModifier.width(0.dp).height(0.dp)
                    .background(ColorProvider(Color.Transparent)).cornerRadius(0.dp),
            ) {}
        }
    }
}

/**
 * Messages use half-alpha text at 13sp, times the font scale.
 */
@Composable
fun MessageRow(row: RowItem.Message, c: GlanceColors, family: FontFamily?, scale: Float) {
    Text(
        text = row.text,
        modifier = GlanceModifier.padding(start = 8.dp, top = 2.dp, bottom = 6.dp),
        style = TextStyle(color = c.text(0.5f), fontSize = (13 * scale).sp, fontFamily = family),
    )
}

/**
 * A 32dp tappable box keeps the touch area larger than the 20dp tinted icon.
 */
@Composable
fun IconButton(icon: Int, description: String, tint: ColorProvider, action: Action) {
    Box(
        modifier = GlanceModifier.size(32.dp).clickable(action),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            provider = ImageProvider(icon),
            contentDescription = description,
            modifier = GlanceModifier.size(20.dp),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

/**
 * The gap is padding on the outer Box, so the row background and corners stop above it.
 */
@Composable
internal fun NameDayRow(
    row: RowItem.NameDay, s: WidgetStyle, c: GlanceColors, family: FontFamily?, scale: Float,
    compact: Boolean, timeColumn: Dp, gap: Dp, radiusOverride: Dp?,
) {
    val titleStyle = TextStyle(
        color = c.nameDayText(row, 1f), fontSize = (14 * scale).sp,
        fontWeight = mediumFor(family), fontFamily = family,
    )
    // Time text uses the secondary alpha raised by 0.1, and titles use full alpha.
    val timeStyle = TextStyle(
        color = c.nameDayText(row, WidgetColors.SECONDARY_ALPHA + 0.1f), fontSize = (12.5f * scale).sp,
        fontFamily = family,
    )
    val pad = WidgetColors.nameDayPadding(s, row)
    val vPad = pad.vertical.dp
    val hPad = pad.horizontal.dp
    Box(modifier = GlanceModifier.fillMaxWidth().padding(bottom = gap)) {
        // Inside a card, radiusOverride is 0dp. Otherwise the corners come from the style for this
        // row.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(c.nameDayBg(row))
                .cornerRadius(radiusOverride ?: WidgetColors.nameDayCorners(s, row).radius.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { NameDayRowContent(s, row, pad, scale, c, timeColumn, hPad, vPad, timeStyle, compact, titleStyle).run { Content() } }
    }
}

/**
 * Builds a tappable event row. Ended events are dimmed, and the tap runs OpenEventAction with the
 * event's identifiers.
 */
@Composable
internal fun EventRow(
    row: RowItem.Event, s: WidgetStyle, c: GlanceColors, family: FontFamily?, scale: Float,
    compact: Boolean, timeColumn: Dp, gap: Dp, radiusOverride: Dp?,
) {
    val ended = row.status == EventStatus.ENDED
    // Ended events scale every text alpha by DIM_ALPHA. Other events use full alpha.
    val a = if (ended) WidgetColors.DIM_ALPHA else 1f
    val titleStyle = TextStyle(
        color = c.rowText(row, a), fontSize = (14 * scale).sp, fontWeight = mediumFor(family), fontFamily = family,
    )
    // Time text gets the extra 0.1 alpha only for events that have not ended. Ended rows keep only
    // the dimmed secondary alpha.
    val timeStyle = TextStyle(
        color = c.rowText(row, a * WidgetColors.SECONDARY_ALPHA + (if (ended) 0f else 0.1f)),
        fontSize = (12.5f * scale).sp, fontFamily = family,
    )
    val subStyle = TextStyle(
        color = c.rowText(row, a * WidgetColors.SECONDARY_ALPHA), fontSize = (11.5f * scale).sp, fontFamily = family,
    )
    // Feed events also carry their calendar and feed ids.
    val openEvent = actionRunCallback<OpenEventAction>(
        if (row.feedUid != null) {
            // When feedUid is non-null, five parameters are sent, including the calendar and feed
            // ids.
            actionParametersOf(
                OpenEventAction.EVENT_ID to row.eventId,
                OpenEventAction.BEGIN to row.begin,
                OpenEventAction.END to row.end,
                OpenEventAction.CALENDAR_ID to row.calendarId,
                OpenEventAction.FEED_UID to row.feedUid,
            )
        } else {
            // Otherwise only the event id and its begin and end are sent.
            actionParametersOf(
                OpenEventAction.EVENT_ID to row.eventId,
                OpenEventAction.BEGIN to row.begin,
                OpenEventAction.END to row.end,
            )
        },
    )

    val pad = WidgetColors.rowPadding(s, row)
    val vPad = pad.vertical.dp
    val hPad = pad.horizontal.dp
    // The style radius applies only when the caller passes no override. Card rows pass 0dp
    // instead.
    val radius = WidgetColors.rowCorners(s, row).radius.dp
    Box(modifier = GlanceModifier.fillMaxWidth().padding(bottom = gap)) {
        // The whole row, padding included, opens the event. The gap below it is not clickable.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(c.rowBg(row))
                .cornerRadius(radiusOverride ?: radius)
                .clickable(openEvent),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content helper is built from the computed styles and padding, then invoked
            // inside this RowScope.
            EventRowContent(
                s, row, pad, scale, c, a, timeColumn, hPad, vPad,
                timeStyle, titleStyle, compact, subStyle,
            ).run { invoke() }
        }
    }
}
