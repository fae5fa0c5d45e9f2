/*
 * Adds a selection bar to a lazy list; it reads and writes state holders owned by the caller
 * instead of running actions itself. Tapping a button only sets a value: groupSending becomes
 * true, or bulkAction becomes "validate", "cancel" or "delete". The actual work happens wherever
 * those holders are observed. While bulkBusy is true, a spinner replaces the buttons, so no new
 * request can be made until bulkBusy is cleared.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

// Bar shown above the list while documents are selected: count, bulk actions and clear button.
internal fun LazyListScope.SelectionBarItem(
    canGroupSend: Boolean,
    selected: MutableState<Set<String>>,
    bulkBusy: MutableState<Boolean>,
    groupSending: MutableState<Boolean>,
    bulkAction: MutableState<String>,
) {
    // The item has no key or content type, so the bar is one anonymous entry in the list.
    item {
        Row(
            Modifier.fillMaxWidth()
                .padding(horizontal = KrmTheme.spacing)
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(krmPrimary.copy(alpha = 0.10f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The count is the size of the selected Set, so ids can't be counted twice; three ids
            // show "3 sélectionné(s)". weight(1f) gives the label the leftover width and pushes
            // the buttons to the end.
            Text(
                "${selected.value.size} sélectionné(s)",
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(13, FontWeight.SemiBold),
                modifier = Modifier.weight(1f)
            )
            // The spinner replaces the close button as well, so the selection can't be cleared
            // while an operation is running.
            if (bulkBusy.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = krmPrimary)
            } else {
                if (canGroupSend) {
                    IconButton(onClick = { groupSending.value = true }) { Text("Envoyer") }
                }
                // These literal strings are the only signal sent through bulkAction.
                TextButton(onClick = { bulkAction.value = "validate" }) { Text("Valider") }
                TextButton(onClick = { bulkAction.value = "cancel" }) { Text("Annuler") }
                TextButton(onClick = { bulkAction.value = "delete" }) { Text("Supprimer") }
                // Assigning a new empty set replaces the value instead of mutating it, so the
                // state change is observable.
                IconButton(onClick = { selected.value = emptySet() }) {
                    Icon(Icons.Default.Close, "Annuler la sélection", tint = KrmTheme.Gray.g600)
                }
            }
        }
    }
}
