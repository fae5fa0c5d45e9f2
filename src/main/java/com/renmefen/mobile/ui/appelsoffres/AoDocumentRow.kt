/*
 * Renders one file of a tender's document set as a full-width tappable row with an icon, a name
 * line and an optional detail line.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne d'une pièce du dossier d'AO : nom, type et taille ; un tap appelle [onClick]. */
@Composable
internal fun AoDocumentRow(doc: AoDocument, onClick: () -> Unit) {
    // The click target is the whole padded row, not just the text.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The icon is decorative, hence no content description.
        Icon(Icons.Filled.AttachFile, null, tint = KrmTheme.Gray.g400, modifier = Modifier.size(18.dp))
        Column(Modifier.weight(1f)) {
            // Long names are cut to one line with an ellipsis, and a missing name shows
            // "Document".
            Text(doc.name ?: "Document", color = KrmTheme.Gray.g900, style = KrmTheme.font(14), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Non-null parts are joined with a dot: the type label (else the raw type), then
            // fmtBytes of the size. A label "PDF" with a null fmtBytes result gives just "PDF".
            val sub = listOfNotNull(doc.typeLabel ?: doc.type, fmtBytes(doc.size)).joinToString(" · ")
            // When nothing remains, no second line is drawn.
            if (sub.isNotBlank()) Text(sub, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
    }
}
