/*
 * Compose pieces for choosing an ARGB color stored as an Int, where null means "automatic".
 * ColorChoice shows two chips, and the custom chip opens ColorDialog. In the dialog the user picks
 * from a fixed palette or types a hex code, and the result goes back through onChange. toHex and
 * parseHex convert between hex text and color Ints, and parseHex always yields an opaque color.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R

/**
 * Twenty fully opaque ARGB values written as Long literals; toInt keeps the low 32 bits, so they
 * become negative Ints. Index 5 is the dialog's default starting color.
 */
val PALETTE = listOf(
    0xFFE53935, 0xFFEC407A, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB,
    0xFF1E88E5, 0xFF039BE5, 0xFF00ACC1, 0xFF00897B, 0xFF43A047,
    0xFF7CB342, 0xFFC0CA33, 0xFFFDD835, 0xFFFB8C00, 0xFFF4511E,
    0xFF6D4C41, 0xFF757575, 0xFF546E7A, 0xFF000000, 0xFFFFFFFF
).map { it.toInt() }

/**
 * Drops the alpha byte and prints six uppercase hex digits, e.g. 0xFF1E88E5 as an Int gives
 * "#1E88E5".
 */
fun Int.toHex(): String = "#%06X".format(0xFFFFFF and this)

/**
 * Returns an opaque color Int, or null unless the text is exactly six hex digits after trimming
 * and removing one leading '#'; " #1e88e5 " gives 0xFF1E88E5, while "#FFF" gives null.
 */
fun parseHex(text: String): Int? {
    val s = text.trim().removePrefix("#")
    if (s.length != 6 || !s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
    // Six hex digits stay within 0xFFFFFF, so toInt(16) cannot overflow; the OR sets alpha to
    // 0xFF.
    return (0xFF000000.toInt() or s.toInt(16))
}

/** Label with an automatic chip and a custom color chip. */
@Composable
fun ColorChoice(label: String, autoLabel: String, value: Int?, onChange: (Int?) -> Unit) {
    // Whether the dialog is showing; rememberSaveable keeps it across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Selected exactly when no custom color is set; clicking resets the value to null.
            FilterChip(
                selected = (value == null),
                onClick = { onChange(null) },
                label = { Text(autoLabel) },
            )
            FilterChip(
                selected = (value != null),
                onClick = { open = true },
                label = { Text(stringResource(if (value == null) R.string.color_custom_more else R.string.color_custom)) },
                leadingIcon = value?.let { { ColorDot(it, Modifier.size(14.dp)) } },
            )
        }
    }
    // A custom color opens the dialog on itself, otherwise on PALETTE[5]; a pick both reports and
    // closes, while dismiss only closes.
    if (open) ColorDialog(initial = value ?: PALETTE[5], onDismiss = { open = false }, onPick = { onChange(it); open = false })
}

/**
 * Circular color sample whose border thickens and takes the primary color when selected; with no
 * onClick it is a plain preview.
 */
@Composable
private fun Swatch(color: Int, selected: Boolean, size: Dp, onClick: (() -> Unit)? = null) {
    val mod = Modifier.size(size).clip(CircleShape).background(Color(color))
        .border(
            if (selected) 3.dp else 1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            CircleShape,
        )
    Box(if (onClick != null) mod.clickable(onClick = onClick) else mod)
}

@Composable
fun ColorDialog(initial: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // current and hex are kept in step: a palette tap sets both, while typing always sets hex and
    // sets current only when the text parses. Because both are remembered, later changes to
    // initial are not picked up.
    var current by rememberSaveable { mutableStateOf(initial) }
    var hex by rememberSaveable { mutableStateOf(initial.toHex()) }
    val parsed = parseHex(hex)

    // The confirm button is disabled while the text is invalid, so a confirmed pick always uses
    // the parsed text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(parsed ?: current) }, enabled = parsed != null) { Text(stringResource(R.string.color_pick)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        text = {
            Column {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    maxItemsInEachRow = 5,
                ) {
                    // Twenty swatches at five per row give four rows; the one equal to current is
                    // outlined.
                    PALETTE.forEach { c ->
                        Swatch(c, c == current, 40.dp) { current = c; hex = c.toHex() }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = hex,
                        onValueChange = { hex = it; parseHex(it)?.let { c -> current = c } },
                        label = { Text("#RRGGBB") },
                        singleLine = true,
                        isError = parsed == null,
                        supportingText = if (parsed == null) ({ Text(stringResource(R.string.color_invalid)) }) else null,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.size(12.dp))
                    // Shows the typed color, falling back to the last valid one while the text is
                    // invalid.
                    Swatch(parsed ?: current, false, 40.dp)
                }
            }
        },
    )
}

/** Small color dot. */
@Composable
fun ColorDot(color: Int, modifier: Modifier = Modifier) {
    // The fixed 14 dp size is applied after the caller's modifier.
    Box(modifier.size(14.dp).clip(CircleShape).background(Color(color)))
}
