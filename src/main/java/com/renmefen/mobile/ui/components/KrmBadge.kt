/*
 * Draws a pill-shaped status badge by first resolving a background and foreground color pair, then
 * a label. With a domain, the status goes through KrmEnums.tone for that domain and the tone's
 * colors are used; without one, KrmStatus.colors is looked up by key, or by status when key is
 * null. The text is the explicit label, or else KrmStatus.label(status, domain).
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.theme.KrmStatus
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Pastille de statut (fond + texte de [KrmStatus]). Avec un [domain], teinte et libellé du
 * registre pour ce domaine priment ; sinon la teinte suit [key] (statut générique) ou [status].
 * [label] remplace le libellé résolu.
 */
@Composable
fun KrmBadge(
    status: String? = null,
    label: String? = null,
    modifier: Modifier = Modifier,
    domain: String? = null,
    key: String? = null,
    leadingIcon: ImageVector? = null,
) {
    // Whenever domain is non-null, key plays no part; it only chooses colors in the domain-less
    // case.
    val c = domain?.let { KrmStatus.toneColors(KrmEnums.tone(it, status)) } ?: KrmStatus.colors(key ?: status)
    Row(
        modifier.clip(RoundedCornerShape(50)).background(c.bg).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        leadingIcon?.let { Icon(it, contentDescription = null, tint = c.fg, modifier = Modifier.size(12.dp)) }
        // key never affects the text, so a badge given only key and status shows the label
        // resolved from status.
        Text(
            label ?: KrmStatus.label(status, domain),
            style = KrmTheme.font(12, FontWeight.SemiBold),
            color = c.fg,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
