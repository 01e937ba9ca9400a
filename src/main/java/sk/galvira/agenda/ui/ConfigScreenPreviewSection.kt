/*
 * Shows a live preview of the widget at the top of the configuration screen, with a hint under it
 * when vm reports no permission. The preview is sized from the view model's saved widget
 * dimensions when there are any, and otherwise fills the width. The class keeps no state of its
 * own. Each call to invoke() reads vm, model and systemDark and composes the section again.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sk.galvira.agenda.R
import sk.galvira.agenda.widget.WidgetModel

internal class ConfigScreenPreviewSection(
    private val vm: ConfigViewModel,
    private val model: WidgetModel,
    private val systemDark: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Read on each composition. The hint at the bottom appears only while vm.hasPermission is
        // false.
        val isBlocked = !vm.hasPermission
        // Render the agenda at the widget's saved size. Height is capped at a third of
        // the screen so the settings below stay reachable. The widget renders
        // edge-to-edge, so 12dp of breathing room is added on each side.
        val widgetSize = vm.widgetSizeDp
        val previewMaxHeight = LocalConfiguration.current.screenHeightDp / 3
        // This is the padding for both sides together. It is added to the width and to the height
        // before the height cap is applied.
        val previewBuf = 12 * 2
        val agendaModifier = if (widgetSize != null) {
            // Example: a saved size of 250x400 on a 900dp-tall screen gives a cap of 300dp. The
            // width becomes 274dp and the height min(424, 300) = 300dp. Only the height is capped;
            // the width never is.
            Modifier.width((widgetSize.first + previewBuf).dp).height(minOf(widgetSize.second + previewBuf, previewMaxHeight).dp)
        } else {
            // With no saved size, the preview spans the full width and takes the whole cap as its
            // height.
            Modifier.fillMaxWidth().height(previewMaxHeight.dp)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The Box centres a preview narrower than the screen, because the Column itself aligns
            // its children to the start.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AgendaPreview(
                    model = model,
                    systemDark = systemDark,
                    modifier = agendaModifier,
                )
            }
            // When permission is granted nothing is drawn in this place, so the preview is the
            // section's only content.
            if (isBlocked) {
                Text(
                    text = stringResource(R.string.preview_sample_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
