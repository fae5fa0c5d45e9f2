/*
 * Draws one campaign as a tappable list row. The top line holds the name, which falls back to
 * "Campagne", and a status badge. An optional subject line follows, then a caption of whichever
 * figures are present, and a divider closes the row.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne de campagne : nom, statut, objet et chiffres clés (destinataires, ouvertures, clics). */
@Composable
internal fun CampaignRow(c: CampaignItem, onClick: () -> Unit) {
    // The click target covers only the column, so the divider drawn after it does not react to
    // taps.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the name the leftover width and truncates it, so the badge keeps
            // its full size.
            Text(c.name ?: "Campagne", color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            KrmBadge(campaignStatusKey(c.status), c.statusLabel)
        }
        c.subject?.let { Text(it, color = KrmTheme.Gray.g700, style = KrmTheme.captionFont, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // Null figures are dropped before joining, so recipients 120 and clickRate 3.24 without
        // openRate give "120 destinataire(s) · Clics 3,2 %". With all three null, an empty caption
        // is still drawn.
        Text(listOfNotNull(c.recipients?.let { "$it destinataire(s)" }, c.openRate?.let { "Ouverture ${pctText(it)}" },
            c.clickRate?.let { "Clics ${pctText(it)}" }).joinToString(" · "), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
    }
    KrmDivider()
}
