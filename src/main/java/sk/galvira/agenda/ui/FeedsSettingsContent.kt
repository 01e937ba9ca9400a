/*
 * Acts as a settings card's content by rendering FeedsSection for the given ConfigViewModel,
 * passing nothing else through.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class FeedsSettingsContent(private val viewModel: ConfigViewModel) :
  @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(
      scope: ColumnScope
  ) {
    FeedsSection(viewModel)
  }
}
