/*
 * Lets the user pick one item from a list shown as wrapping chips, with a text field above that
 * narrows the list. The filter text is kept locally, and each recomposition rebuilds the visible
 * list from items. Selection is not stored here: a chip's highlight comes from selected, and a tap
 * only reports the item through onPick, so the caller must update whatever selected reads.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Choix d'un élément parmi des bulles (filtrables) : libellé, information secondaire et étoile
 * pour les favoris ; la bulle choisie est mise en avant.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> TicketBubblePicker(
    items: List<T>,
    label: (T) -> String,
    selected: (T) -> Boolean,
    onPick: (T) -> Unit,
    meta: (T) -> String? = { null },
    favorite: (T) -> Boolean = { false },
    query: (T) -> String = label,
    searchPlaceholder: String = "Filtrer…",
) {
    // The filter text lives only in this composition, so it resets to empty when the picker leaves
    // the screen and comes back.
    var filter by remember { mutableStateOf("") }
    // Matching is a case-insensitive substring test of the trimmed filter against query(item),
    // which defaults to the label; a blank filter shows every item. For example, a filter of " pom
    // " matches an item whose query text is "Pompe".
    val shown = items.filter { filter.isBlank() || query(it).contains(filter.trim(), ignoreCase = true) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmTextField(value = filter, onValueChange = { filter = it }, placeholder = searchPlaceholder)
        // FlowRow wraps the chips onto new lines, with 6 dp between chips in both directions.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            shown.forEach { item ->
                val on = selected(item)
                Row(
                    Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (on) KrmTheme.soft(krmPrimary) else KrmTheme.cardBackground)
                        .clickable { onPick(item) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Favourites get a small star before the text; other items have no leading
                    // icon.
                    if (favorite(item)) Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = KrmTheme.warning)
                    Column {
                        Text(label(item), color = if (on) krmPrimary else KrmTheme.Gray.g900,
                            style = KrmTheme.font(13, if (on) FontWeight.SemiBold else FontWeight.Medium))
                        // The secondary line appears only when meta returns non-null, so the
                        // default meta gives single-line chips.
                        meta(item)?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
                    }
                }
            }
        }
    }
}
