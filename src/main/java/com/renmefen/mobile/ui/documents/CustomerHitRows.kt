/*
 * Renders customer search hits as tappable rows inside a Compose column, reading the hit list from
 * one state holder and writing the tapped hit into another. Each row shows an icon, a name or an
 * id-based fallback label, and an optional city, with dividers between rows.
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

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

// Lists at most 12 customer hits; tapping a row selects that customer.
@Composable
private fun ColumnScope.CustomerHitRows(
    hitsState: MutableState<List<DocCustomerHit>>,
    customerState: MutableState<DocCustomerHit?>,
) {
    // The later divider check uses the trimmed list's lastIndex, so 20 hits give 12 rows and 11
    // dividers.
    val rows = hitsState.value.take(12)
    rows.forEachIndexed { i, c ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { customerState.value = c }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Business, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g400)
            // A null name falls back to a label built from the id, such as "Client #42" for id 42;
            // weight(1f) gives the name the leftover width, and long names end in an ellipsis.
            Text(c.name ?: "Client #${c.id}",
                Modifier.weight(1f), KrmTheme.Gray.g900,
                style = KrmTheme.font(14, FontWeight.Medium),
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The city is shown only when it is non-null and not blank, so a city of "  " adds no
            // text.
            c.city?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont, maxLines = 1)
            }
        }
        // The 40dp indent equals 12dp padding plus the 18dp icon plus 10dp spacing, so each
        // divider starts under the name text.
        if (i < rows.lastIndex) KrmDivider(indent = 40.dp)
    }
}
