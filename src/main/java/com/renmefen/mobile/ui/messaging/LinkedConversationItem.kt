/*
 * Renders one clickable list row whose icon, label and colour all follow the current value of
 * filter. The value "project" gives the primary colour and projects text; any other value gives
 * KrmTheme.warning and the affaires text. Tapping the row only sets showLinked or
 * showLinkedAffaires to true and never resets either flag, so closing is left to whoever reads
 * those shared states.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

// List row that opens the linked projects or affaires, depending on the active filter.
internal class LinkedConversationItem(
    private val primary: Color,
    private val filter: androidx.compose.runtime.MutableState<String>,
    private val showLinked: androidx.compose.runtime.MutableState<Boolean>,
    private val showLinkedAffaires: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The same string test appears again below, for the click and the label, so the colour,
        // the action and the text always agree.
        val tint = if (filter.value == "project") primary else KrmTheme.warning
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable {
                    // The filter is read when the tap happens; with "project" only showLinked is
                    // raised, otherwise only showLinkedAffaires.
                    if (filter.value == "project") showLinked.value = true
                    else showLinkedAffaires.value = true
                }
                .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // linkedIcon picks the leading icon from the same filter value; the text beside it
            // labels the row, so the icon has no description.
            Icon(
                linkedIcon(filter.value),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            // weight(1f) gives the label all the width left over, which pushes the chevron to the
            // end.
            Text(
                text = if (filter.value == "project") "Ouvrir la conversation d'un de mes projets…"
                else "Ouvrir la conversation d'un de mes affaires…",
                modifier = Modifier.weight(1f),
                style = KrmTheme.font(13, androidx.compose.ui.text.font.FontWeight.SemiBold),
                color = tint,
            )
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
        }
        // The divider sits after the Row, not inside it, so it spans the full width under the row.
        KrmDivider()
    }
}
