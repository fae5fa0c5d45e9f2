/*
 * Shows the event description as plain body text inside a card with 14 dp padding.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

/** Carte de description de l'événement. */
@Composable
internal fun LazyItemScope.AgendaEventDescriptionItem(desc: String) {
// The string is shown unchanged, so an empty desc still yields an empty card.
KrmCard(padding = 14.dp) { Text(desc, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700) }
}
