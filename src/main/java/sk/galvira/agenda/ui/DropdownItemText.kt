package sk.galvira.agenda.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * Text of a single [DropdownChoice] popup item: plain `Text` using
 * `itemFont(value)` (or null) as the font family.
 */
class DropdownItemText(
    private val text: String,
    private val itemFont: ((Any?) -> FontFamily?)?,
    private val value: Any?
) {
    @Composable
    fun Content() {
        // If itemFont is null, fontFamily is null and the default font is used.
        Text(
            text = text,
            fontFamily = itemFont?.invoke(value)
        )
    }
}
