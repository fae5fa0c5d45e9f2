/*
 * Shows the supplier already picked as one row: an icon, the supplier's name and a "Changer"
 * button. The displayed name comes from the fixed picked value. The button writes null into the
 * shared supplier state, so the caller decides what replaces this row. Pressing it does not change
 * what this instance shows, because picked is set at construction and is not read from the state.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Card content showing the picked supplier, with a button that clears the choice. */
internal class SupplierRowContent(
    val picked: DocCustomerHit,
    val supplier: MutableState<DocCustomerHit?>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(imageVector = Icons.Filled.Business, contentDescription = null, modifier = Modifier.size(20.dp), tint = krmPrimary)
            // A null name falls back to "Fournisseur". The weight of 1f gives the text all width
            // left after the icon and button, and long names are cut to one line with an ellipsis,
            // so the button is never pushed off the row.
            Text(text = picked.name ?: "Fournisseur", modifier = Modifier.weight(1f), style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Clearing sets the state to null rather than to another supplier, so the caller sees
            // the choice as empty again.
            TextButton(onClick = {
                supplier.value = null
            }) {
                Text("Changer")
            }
        }
    }
}
