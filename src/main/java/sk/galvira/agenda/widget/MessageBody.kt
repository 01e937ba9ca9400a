/*
 * Shows a message body's text at 14sp times scale with no line limit, so long messages can wrap.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontFamily
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

internal class MessageBody(
    private val body: WidgetBody.Message,
    private val colors: GlanceColors,
    private val scale: Float,
    private val family: FontFamily?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            body.text,
            style = TextStyle(colors.text(0.72f), (14 * scale).sp, fontFamily = family)
        )
    }
}
