/*
 * Renders at most the first ten customer hits as tappable rows in the caller's column. A tap
 * writes that hit into customerState, so the caller sees the selection through that shared state
 * rather than a callback. Each row shows an icon, the name (or an id-based fallback) and the city
 * when it has text.
 */
package com.renmefen.mobile.ui.appelsoffres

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
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.theme.KrmTheme

/** Clients trouvés (10 au plus) ; un clic sélectionne le client. */
@Composable
internal fun ColumnScope.AoCustomerHitList(
    hitsState: MutableState<List<DocCustomerHit>>,
    customerState: MutableState<DocCustomerHit?>
) {
    // The index is kept only to decide whether a divider follows this row.
    hitsState.value.take(10).forEachIndexed { index, hit ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { customerState.value = hit }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so a null content description keeps screen readers from
            // announcing it.
            Icon(
                Icons.Filled.Business,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = KrmTheme.Gray.g400
            )
            // The 1f weight gives the name all width left over by the icon and city, so a long
            // name is cut with an ellipsis instead of pushing the city out. A hit with a null name
            // and id 42 shows "Client #42".
            Text(
                hit.name ?: "Client #${hit.id}",
                modifier = Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = KrmTheme.font(14, FontWeight.Medium)
            )
            // A null or blank city adds no second text, and the name keeps the full width.
            hit.city?.takeIf { it.isNotBlank() }?.let { city ->
                Text(
                    city,
                    color = KrmTheme.Gray.g500,
                    maxLines = 1,
                    style = KrmTheme.captionFont
                )
            }
        }
        // Séparateur entre les lignes, pas après la dernière.
        if (index < hitsState.value.take(10).lastIndex) {
            // The 40.dp indent equals 12 padding + 18 icon + 10 spacing, so the divider starts
            // under the name text. With 12 hits the capped last index is 9, so dividers follow
            // rows 0 to 8.
            KrmDivider(indent = 40.dp)
        }
    }
}
