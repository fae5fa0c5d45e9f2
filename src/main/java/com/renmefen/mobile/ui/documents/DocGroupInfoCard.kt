/*
 * Draws an information card for grouped sending, with a tinted icon on the left and a title above
 * an explanation.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

/** Carte d'information de l'envoi groupé : icône teintée, titre et explication. */
@Composable
internal fun DocGroupInfoCard(icon: ImageVector, tint: Color, title: String, text: String) {
    KrmCard(padding = 12.dp) {
        // Top alignment keeps the icon level with the title when the explanation wraps onto
        // several lines.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The content description is null, so screen readers skip the icon and rely on the
            // title and text.
            Icon(icon, null, Modifier.size(20.dp), tint = tint)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                Text(text, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
            }
        }
    }
}
