/*
 * Shows one attachment of an affaire as a tappable row. The attachment is converted once per media
 * uuid into a GedFile, and that file drives both the thumbnail and the preview callback. When the
 * conversion yields null, the row keeps its name but shows no thumbnail and ignores taps. The
 * detach button depends only on canDetach.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne d'une pièce jointe : vignette, nom (aperçu au toucher) et bouton « Détacher ». */
@Composable
internal fun AffairePieceRow(
    de: AAttachment,
    gedRepo: GedRepository?,
    canDetach: Boolean,
    onDetach: () -> Unit,
    onPreview: (GedFile) -> Unit,
) {
    // Keyed on mediaUuid, so the conversion reruns only when the media changes; other field
    // changes with the same mediaUuid keep the earlier result.
    val gf = remember(de.mediaUuid) { de.toGedFile() }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = gf != null) { gf?.let(onPreview) }.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (gf != null) GedThumb(file = gf, repository = gedRepo, modifier = Modifier.size(40.dp))
        // weight(1f) lets the name take the leftover width and be cut on one line, so the close
        // button stays visible; a null name shows "Fichier".
        Text(de.name ?: "Fichier", style = KrmTheme.bodyFont, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The button is absent, not disabled, without the right; onDetach is called directly, so
        // any confirmation belongs to the caller.
        if (canDetach) IconButton(onClick = onDetach) {
            Icon(Icons.Filled.Close, contentDescription = "Détacher", tint = KrmTheme.danger)
        }
    }
}
