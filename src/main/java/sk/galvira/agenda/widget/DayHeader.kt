/*
 * Draws a day's heading as a single bold line of text across the widget, used as one lazy-list
 * item.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class DayHeader(
    private val day: DayItem,
    private val colors: GlanceColors,
    private val scale: Float,
    private val family: FontFamily?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The font size scales from 13sp, so scale 1.5 gives 19.5sp. maxLines = 1 keeps long
        // headers on one line, and a null family leaves the default font.
        Text(
            day.header,
            modifier = GlanceModifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, bottom = 3.dp),
            style = TextStyle(
                colors.text(),
                (13 * scale).sp,
                FontWeight.Bold,
                fontFamily = family
            ),
            maxLines = 1,
        )
    }
}
