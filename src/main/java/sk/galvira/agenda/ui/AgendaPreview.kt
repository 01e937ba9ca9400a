/*
 * Renders an in-app Compose mock-up of the agenda widget from a WidgetModel, drawn over a gradient
 * wallpaper. AgendaPreview settles dark mode, font family and font scale from the model's style,
 * draws the header, then either a centered message or a lazy list of days. Each day shows a header
 * and then its rows, either one lazy item per row or, when grouping is on, one card holding the
 * events and name days. The event and name-day rows share one layout built from WidgetColors
 * sizes, colors and paddings, with PreviewMarker drawing the color slot. All colors, alphas and
 * sizes come from the style together with WidgetColors helpers.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sk.galvira.agenda.R
import sk.galvira.agenda.model.EventStatus
import sk.galvira.agenda.settings.ColorMarker
import sk.galvira.agenda.settings.FontChoice
import sk.galvira.agenda.settings.RowLayout
import sk.galvira.agenda.widget.DayItem
import sk.galvira.agenda.widget.RowItem
import sk.galvira.agenda.widget.WidgetBody
import sk.galvira.agenda.widget.WidgetColors
import sk.galvira.agenda.widget.WidgetModel
import sk.galvira.agenda.widget.WidgetStyle

/**
 * In-app preview of the widget: the agenda rendered in Compose on a stylized
 * wallpaper whose gradient reflects light or dark mode.
 */

private val previewSpacing = Arrangement.spacedBy(4.dp)

/**
 * Maps a font choice to a Compose family: null keeps the default font,
 * "monospace" uses the built-in monospace family and any other name is
 * resolved as a device font family.
 */
fun previewFontFamily(choice: FontChoice): FontFamily? = when (val name = choice.family) {
    // A null family flows into every TextStyle as a null fontFamily, which keeps the default font;
    // mediumFor then picks Medium weight only in that case.
    null -> null
    "monospace" -> FontFamily.Monospace
    else -> FontFamily(Font(DeviceFontFamilyName(name)))
}

/** Medium weight for the default font, normal weight for a custom family. */
private fun mediumFor(family: FontFamily?) =
    if (family == null) FontWeight.Medium else FontWeight.Normal

/**
 * Every visual choice comes from model.style; systemDark is consulted only when the style leaves
 * dark mode unset.
 */
@Composable
fun AgendaPreview(
    model: WidgetModel,
    systemDark: Boolean,
    modifier: Modifier = Modifier,
) {
    val s = model.style
    // A null style.dark means follow the system; false forces light mode even when systemDark is
    // true.
    val dark = s.dark ?: systemDark
    val family = previewFontFamily(s.font)
    // The scale multiplies every font size, so at scale 1.2 the 12sp header becomes 14.4sp and the
    // 14sp titles become 16.8sp.
    val scale = s.fontScale
    // Widget surface at the configured opacity.
    val widgetBg = Color(
        WidgetColors.withAlpha(
            WidgetColors.widgetBg(dark),
            WidgetColors.opacity(s.widgetTransparency),
        )
    )
    // Stylized wallpaper reflecting the light or dark mode.
    val wallpaper = if (dark) {
        Brush.linearGradient(listOf(Color(0xFF0F2027), Color(0xFF203A43), Color(0xFF2C5364)))
    } else {
        Brush.linearGradient(listOf(Color(0xFFFFE0B2), Color(0xFFB3E5FC), Color(0xFFC8E6C9)))
    }
    // The caller's modifier sizes the whole preview; the 12dp padding leaves a band of wallpaper
    // visible around the widget surface.
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(wallpaper)
            .padding(12.dp),
    ) {
        // Clip comes before background, so the translucent surface follows the configured widget
        // corner radius instead of painting a square.
        Column(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(s.widgetCorners.widgetRadius.dp))
                .background(widgetBg)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // Header: title on the left, refresh, then the optional settings gear.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title whatever width is left after the fixed 32dp icon
                // slots, and maxLines 1 keeps the header a single line.
                Text(
                    model.headerTitle,
                    Modifier
                        .weight(1f)
                        .padding(start = 4.dp),
                    maxLines = 1,
                    style = TextStyle(
                        color = previewTextColor(dark, s, 0.72f),
                        fontSize = (12f * scale).sp,
                        fontWeight = mediumFor(family),
                        fontFamily = family,
                    ),
                )
                // The icons have no click handler, so they only show what the widget header looks
                // like.
                Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        painterResource(R.drawable.ic_refresh),
                        model.refreshLabel,
                        Modifier.size(20.dp),
                        tint = previewTextColor(dark, s, 0.72f),
                    )
                }
                // Without the settings icon the header has only the refresh slot, which gives the
                // title 32dp more width.
                if (s.showSettingsIcon) {
                    Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            painterResource(R.drawable.ic_settings),
                            model.settingsLabel,
                            Modifier.size(20.dp),
                            tint = previewTextColor(dark, s, 0.72f),
                        )
                    }
                }
            }
            // The body is either a centered message that fills the remaining space or the list of
            // days, which takes the remaining height through weight(1f).
            when (val body = model.body) {
                is WidgetBody.Message -> Box(
                    Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        body.text,
                        style = TextStyle(
                            color = previewTextColor(dark, s, 0.72f),
                            fontSize = (14f * scale).sp,
                            fontFamily = family,
                        ),
                    )
                }
                is WidgetBody.Days -> BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    // Time column width from the available width and the font scale.
                    val timeCol = WidgetColors.timeColumnDp(
                        maxWidth.value,
                        scale,
                        maxWidth.value + 16f < 230f,
                    ).dp
                    // The third timeColumnDp argument is true when maxWidth plus 16 is under 230,
                    // so 200dp gives 216 (true) and 220dp gives 236 (false).
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Each day adds a header item followed by its rows; no keys are given, so
                        // lazy items are identified by position.
                        body.days.forEach { day ->
                            item { DayHeader(day, scale, family, dark, s) }
                            // The gap goes below every standalone row and below a grouped card.
                            val listGap = s.eventGap.dp.dp
                            // Wrapping messageItem in one lambda makes both branches draw message
                            // rows the same way.
                            val messageRow = @Composable { msg: RowItem.Message -> messageItem(msg, scale, family, dark, s) }
                            // In grouped mode, messages are moved after the card whatever their
                            // original position; rows [Event, Message, NameDay] become a card
                            // holding Event and NameDay, followed by the Message.
                            if (s.groupInCard) {
                                val events = day.rows.filter { it !is RowItem.Message }
                                // A day with only messages gets no empty card, just its message
                                // items.
                                if (events.isNotEmpty()) {
                                    // Grouped card for the non-message rows;
                                    // messages follow as standalone items.
                                    item {
                                        CardRows(s, events, listGap, model, dark, family, scale, timeCol)
                                    }
                                }
                                val msgRows = day.rows.filterIsInstance<RowItem.Message>()
                                items(msgRows) { msg ->
                                    messageRow(msg)
                                }
                            } else {
                                // In ungrouped mode each row is its own lazy item in the day's
                                // order, and each keeps its own gap and corners.
                                items(day.rows) { row ->
                                    when (row) {
                                        is RowItem.Event -> PreviewEventRow(row, model, dark, family, scale, timeCol, listGap)
                                        is RowItem.NameDay -> PreviewNameDayRow(row, model, dark, family, scale, timeCol, listGap)
                                        is RowItem.Message -> messageRow(row)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The base text color depends on dark mode and the style's text color setting; the header and
 * icons use 0.72 alpha, messages 0.5, and day headers full alpha.
 */
private fun previewTextColor(dark: Boolean, s: WidgetStyle, alpha: Float = 1f) =
    Color(WidgetColors.withAlpha(WidgetColors.text(dark, s.textColor), alpha))

/**
 * Builds three text styles, then the row surface and marker slot, then lays out the time and title
 * according to rowLayout. CardRows passes 0.dp for both listGap and radiusOverride so the rows sit
 * flush and square inside the card.
 */
@Composable
private fun PreviewEventRow(
    row: RowItem.Event,
    model: WidgetModel,
    dark: Boolean,
    family: FontFamily?,
    scale: Float,
    timeCol: Dp,
    listGap: Dp,
    /** Corner radius used instead of the row's own corners when set. */
    radiusOverride: Dp? = null,
) {
    val s = model.style
    // An ENDED event is dimmed, and DIM_ALPHA then scales every text color and the marker color.
    val dim = row.status == EventStatus.ENDED
    val a = if (dim) WidgetColors.DIM_ALPHA else 1f
    val title = TextStyle(eventText(s, dark, row, a), (14f * scale).sp, mediumFor(family), fontFamily = family)
    // The time alpha is SECONDARY_ALPHA + 0.1 for an event that has not ended, but DIM_ALPHA ×
    // SECONDARY_ALPHA with no boost for an ended one.
    val time = TextStyle(
        eventText(s, dark, row, a * WidgetColors.SECONDARY_ALPHA + (if (dim) 0f else 0.1f)),
        (12.5f * scale).sp,
        fontFamily = family,
    )
    // This style is used only for the location line in the TIME_LEFT layout.
    val small = TextStyle(eventText(s, dark, row, WidgetColors.SECONDARY_ALPHA * a), (11.5f * scale).sp, fontFamily = family)
    val bg = Color(WidgetColors.rowBackground(s, dark, row))
    val rp = WidgetColors.rowPadding(s, row)
    val padV = rp.vertical.dp
    val padH = rp.horizontal.dp
    // Padding comes before clip in the row modifier, so the gap sits outside the rounded
    // background; this radius is ignored whenever radiusOverride is set.
    val radius = WidgetColors.rowCorners(s, row).radius.dp
    // Full-width row, bottom-padded by the event gap.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = listGap)
            .clip(RoundedCornerShape(radiusOverride ?: radius))
            .background(bg)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // IntrinsicSize.Min on the row gives the BAR marker's fillMaxHeight a bounded height equal
        // to the tallest child.
        val marker = WidgetColors.rowMarker(s, row)
        // The slot width depends on the marker kind, the row's horizontal padding and the font
        // scale.
        val markerSlotW = WidgetColors.markerSlotDp(s, marker, rp.horizontal.toFloat(), scale).dp
        // Dot inset is the style's horizontal row padding.
        PreviewMarker(marker, Color(WidgetColors.withAlpha(row.color, a)), markerSlotW, s.rowPadding.horizontal.dp, scale)
        // TIME_LEFT puts the stacked time in a fixed timeCol-wide column, with the title and
        // location beside it; the other layout stacks the title over a combined time and location
        // line.
        if (s.rowLayout == RowLayout.TIME_LEFT) {
            Text(
                row.timeStacked,
                Modifier
                    .width(timeCol)
                    .padding(start = padH, top = padV, bottom = padV),
                maxLines = 2,
                style = time,
            )
            // The 6dp start gap is all that is needed here, because the time text already carries
            // the row's start padding.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 6.dp, top = padV, end = padH, bottom = padV),
            ) {
                Text(row.title, overflow = TextOverflow.Ellipsis, maxLines = 2, style = title)
                // A null location drops the line entirely instead of leaving an empty one.
                row.location?.let {
                    Text(it, overflow = TextOverflow.Ellipsis, maxLines = 1, style = small)
                }
            }
        } else {
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = padH, top = padV, end = padH, bottom = padV),
            ) {
                Text(row.title, overflow = TextOverflow.Ellipsis, maxLines = 2, style = title)
                // For time "10:00" and location "Hall", this reads "10:00 · Hall"; with no
                // location it is just the time.
                val where = row.location?.let { "${row.time} · $it" } ?: row.time
                Text(where, overflow = TextOverflow.Ellipsis, maxLines = 1, style = time)
            }
        }
    }
    Spacer(Modifier.height(0.dp))
}

// Event row text color at the given alpha.
private fun eventText(s: WidgetStyle, dark: Boolean, row: RowItem.Event, a: Float) =
    Color(WidgetColors.withAlpha(WidgetColors.rowText(s, dark, row), a))

/**
 * Mirrors PreviewEventRow, with three differences: nothing is dimmed, the marker uses a fixed
 * accent color, and the names may wrap to three lines with the label taking the time position.
 */
@Composable
private fun PreviewNameDayRow(
    row: RowItem.NameDay,
    model: WidgetModel,
    dark: Boolean,
    family: FontFamily?,
    scale: Float,
    timeCol: Dp,
    listGap: Dp,
    /** Corner radius used instead of the row's own corners when set. */
    radiusOverride: Dp? = null,
) {
    val s = model.style
    val title = TextStyle(nameDayText(s, dark, row, 1f), (14f * scale).sp, mediumFor(family), fontFamily = family)
    // A fixed SECONDARY_ALPHA + 0.1 matches the time alpha of an event that has not ended.
    val time = TextStyle(nameDayText(s, dark, row, WidgetColors.SECONDARY_ALPHA + 0.1f), (12.5f * scale).sp, fontFamily = family)
    val bg = Color(WidgetColors.nameDayBackground(s, dark, row))
    val rp = WidgetColors.nameDayPadding(s, row)
    val padV = rp.vertical.dp
    val padH = rp.horizontal.dp
    // Same structure as PreviewEventRow: full-width, bottom-padded by the event gap.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = listGap)
            .clip(
                RoundedCornerShape(
                    radiusOverride ?: WidgetColors.nameDayCorners(s, row).radius.dp,
                ),
            )
            .background(bg)
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The marker choice, padding and corners come from name-day variants of the WidgetColors
        // helpers, so they can differ from event rows.
        val marker = WidgetColors.nameDayMarker(s, row)
        val markerSlotW = WidgetColors.markerSlotDp(s, marker, rp.horizontal.toFloat(), scale).dp
        // Same dot inset as event rows, in a neutral gray.
        PreviewMarker(marker, Color(WidgetColors.NAME_DAY_ACCENT), markerSlotW, s.rowPadding.horizontal.dp, scale)
        // In TIME_LEFT the label fills the time column, so name days line up with event times.
        if (s.rowLayout == RowLayout.TIME_LEFT) {
            Text(
                row.label,
                Modifier
                    .width(timeCol)
                    .padding(start = padH, top = padV, bottom = padV),
                maxLines = 2,
                style = time,
            )
            Text(
                row.names,
                Modifier
                    .weight(1f)
                    .padding(start = 6.dp, top = padV, end = padH, bottom = padV),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = title,
            )
        } else {
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = padH, top = padV, end = padH, bottom = padV),
            ) {
                Text(row.names, overflow = TextOverflow.Ellipsis, maxLines = 3, style = title)
                // The label has a one-line limit but no ellipsis, so overflowing text is clipped.
                Text(row.label, maxLines = 1, style = time)
            }
        }
    }
}

/**
 * Same pattern as eventText, using the name-day text color.
 */
private fun nameDayText(s: WidgetStyle, dark: Boolean, row: RowItem.NameDay, a: Float) =
    Color(WidgetColors.withAlpha(WidgetColors.nameDayText(s, dark, row), a))

/**
 * Every branch reserves exactly slotW of width, so row text starts at the same x whichever marker
 * is shown.
 */
@Composable
private fun PreviewMarker(marker: ColorMarker, color: Color, slotW: Dp, dotPad: Dp, scale: Float) {
    when (marker) {
        // The bar fills the row's height minus 4dp at top and bottom, and is BAR_WIDTH_DP wide at
        // the slot's start.
        ColorMarker.BAR -> Box(
            Modifier
                .width(slotW)
                .fillMaxHeight()
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                Modifier
                    .width(WidgetColors.BAR_WIDTH_DP.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(3.dp))
                    .background(color),
            )
        }
        // The dot is inset by dotPad and its size scales with the font scale through dotDp.
        ColorMarker.DOT -> Box(
            Modifier
                .width(slotW)
                .padding(start = dotPad),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                Modifier
                    .size(WidgetColors.dotDp(scale).dp)
                    .clip(RoundedCornerShape(50))
                    .background(color),
            )
        }
        // With no marker, an empty slot of the same width keeps the alignment.
        ColorMarker.NONE -> Spacer(Modifier.width(slotW))
    }
}

/** Day header of the preview, like the widget's: bold, one line, scaled. */
@Composable
private fun DayHeader(day: DayItem, scale: Float, family: FontFamily?, dark: Boolean, s: WidgetStyle) {
    // Drawn at full alpha with top padding of 8dp, so consecutive days are visibly separated.
    Text(
        day.header,
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, bottom = 3.dp),
        maxLines = 1,
        style = TextStyle(
            color = previewTextColor(dark, s),
            fontSize = (13f * scale).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = family,
        ),
    )
}

/** A message line (no events, "+N more") at half alpha, like the widget's. */
@Composable
private fun messageItem(row: RowItem.Message, scale: Float, family: FontFamily?, dark: Boolean, s: WidgetStyle) {
    // The extra bottom padding separates a message from the next day header.
    Text(
        row.text,
        Modifier.padding(start = 8.dp, top = 2.dp, bottom = 6.dp),
        style = TextStyle(color = previewTextColor(dark, s, 0.5f), fontSize = (13f * scale).sp, fontFamily = family),
    )
}

/**
 * One day's events and name days in a single card, like the widget's: the rows lose their own gap
 * and corners and are separated by dividers.
 */
@Composable
private fun CardRows(
    s: WidgetStyle,
    rows: List<RowItem>,
    listGap: Dp,
    model: WidgetModel,
    dark: Boolean,
    family: FontFamily?,
    scale: Float,
    timeCol: Dp,
) {
    // Inner horizontal padding is applied only when dividers or row backgrounds are shown;
    // otherwise the rows run edge to edge in the card.
    val cardPad = s.showDividers || s.rowBackground
    // The card uses the event corner radius and carries the list gap itself, because its rows get
    // zero gap.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = listGap)
            .clip(RoundedCornerShape(s.eventCorners.widgetRadius.dp))
            .background(Color(WidgetColors.cardBackground(s, dark)))
            .padding(horizontal = if (cardPad) 8.dp else 0.dp),
    ) {
        // Callers pass only events and name days, so the Message branch draws nothing.
        rows.forEachIndexed { i, row ->
            when (row) {
                is RowItem.Event -> PreviewEventRow(row, model, dark, family, scale, timeCol, 0.dp, 0.dp)
                is RowItem.NameDay -> PreviewNameDayRow(row, model, dark, family, scale, timeCol, 0.dp, 0.dp)
                is RowItem.Message -> Unit
            }
            // A divider goes between rows but not after the last, so three rows get two dividers;
            // its alpha comes from dividerAlpha.
            if (i < rows.lastIndex) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .height(1.dp)
                        .background(previewTextColor(dark, s, WidgetColors.dividerAlpha(s))),
                )
            }
        }
    }
}
