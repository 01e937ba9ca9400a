/*
 * Acts as a settings card's content by rendering FeedsSection for the given ConfigViewModel,
 * passing nothing else through.
 */
package sk.galvira.agenda.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function3

internal class FeedsSettingsContent(private val viewModel: ConfigViewModel) :
  Function3<ColumnScope, Composer, Int, Unit> {
  @Composable
  override fun invoke(
      settingsCard: ColumnScope,
      composer: Composer,
      changed: Int,
  ) {
    FeedsSection(viewModel)
  }
}
