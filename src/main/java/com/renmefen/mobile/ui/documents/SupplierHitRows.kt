/*
 * Draws supplier search hits as tappable rows in the caller's column. The three MutableState
 * values belong to the caller, so a tap writes the chosen hit and a new name value straight back
 * into state the caller reads.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/** Rows of matching supplier hits. Tapping a row picks that supplier. */
@Composable
fun ColumnScope.SupplierHitRows(
    supplierHits: MutableState<List<DocCustomerHit>>,
    supplier: MutableState<DocCustomerHit?>,
    newSupplierName: MutableState<String?>,
) {
    // Only the first eight hits are drawn; the rest are dropped silently, and an empty list draws
    // nothing.
    supplierHits.value.take(8).forEach { hit ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    supplier.value = hit
                    // This write happens in the same click as the supplier pick and sets an empty
                    // string, not null.
                    newSupplierName.value = ""
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description means screen readers skip the icon.
            Icon(Icons.Filled.Business, null, modifier = Modifier.size(18.dp), tint = KrmTheme.Gray.g400)
            // A hit without a name falls back to its id, so id 42 shows "Fournisseur #42".
            Text(
                hit.name ?: "Fournisseur #${hit.id}",
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(14, FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
