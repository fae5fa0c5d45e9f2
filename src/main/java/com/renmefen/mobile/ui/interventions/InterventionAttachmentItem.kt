/*
 * Draws one attachment row in a lazy list and reports taps only by writing to two shared states. A
 * tap on the row stores the attachment, converted to a GedFile, in viewing. A tap on the trash
 * stores the raw DTO in deletingAttachment. Whoever observes those states opens the viewer or
 * confirms the deletion.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Une pièce jointe : une ligne compacte (icône + nom + poubelle). Un tap la
 * place dans `viewing` pour l'afficher ; la poubelle, visible seulement en
 * ligne et avec les droits de gestion, demande sa suppression.
 */
@Composable
internal fun LazyItemScope.InterventionAttachmentItem(
    a: InterventionAttachmentDto,
    primary: Color,
    canManage: Boolean,
    online: Boolean,
    viewing: MutableState<GedFile?>,
    deletingAttachment: MutableState<InterventionAttachmentDto?>,
) {
    // Order of modifiers matters: clip comes before background so the card is rounded, and
    // clickable comes before padding so the padded area also reacts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(KrmTheme.cardBackground)
            .clickable { viewing.value = a.asGedFile }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Images get the photo icon and anything else gets the generic file icon. The null
        // description marks the icon as decorative, since the name serves as the label.
        Icon(
            if (a.isImage) Icons.Filled.PhotoLibrary else Icons.AutoMirrored.Filled.InsertDriveFile,
            null,
            Modifier.size(18.dp),
            tint = primary,
        )
        // A null name falls back to « Fichier ». weight(1f) gives the name the width left by the
        // icons, cut to one line.
        Text(
            a.name ?: "Fichier",
            modifier = Modifier.weight(1f),
            style = KrmTheme.font(13.5, FontWeight.Medium),
            color = KrmTheme.Gray.g900,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The icon is left out rather than disabled, so no deletion can be requested offline or
        // without rights.
        if (canManage && online) {
            Icon(
                Icons.Filled.Delete,
                "Retirer",
                Modifier
                    .size(16.dp)
                    .clickable { deletingAttachment.value = a },
                tint = KrmTheme.Gray.g400,
            )
        }
    }
}
