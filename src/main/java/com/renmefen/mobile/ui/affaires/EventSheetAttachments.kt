/*
 * Draws one row per event attachment inside an existing column, turning each attachment into a
 * GedFile that drives both the click and the preview. Rows with a GedFile set the shared viewing
 * state when tapped, and image files show a thumbnail instead of a generic icon. The detach button
 * does not remove anything itself; it only records the attachment in confirmDetach for other code
 * to act on.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Lignes de la liste des pièces jointes de l'événement. */
@Composable
internal fun ColumnScope.EventSheetAttachments(
    list: List<AAttachment>,
    viewing: MutableState<GedFile?>,
    gedRepo: GedRepository,
    canDetach: Boolean,
    busy: MutableState<Boolean>,
    confirmDetach: MutableState<AAttachment?>,
) {
    // The index is used only to leave out the divider after the last row.
    list.forEachIndexed { index, a ->
        val ged = a.toGedFile()
        // clickable comes before padding, so the padded area is also tappable; attachments whose
        // toGedFile() is null still show but do nothing when tapped.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .let { m -> if (ged != null) m.clickable { viewing.value = ged } else m }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null mimeType makes the comparison null == true, which is false, so such files
            // fall back to the icon.
            if (ged != null && a.mimeType?.startsWith("image/") == true) {
                GedThumb(ged, gedRepo, Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)))
            } else {
                Icon(
                    Icons.AutoMirrored.Filled.InsertDriveFile,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = krmPrimary,
                )
            }
            // weight(1f) gives the name the leftover width, so a long name is cut off and the
            // detach button stays at the row's end.
            Text(
                a.name ?: "Pièce jointe",
                modifier = Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = KrmTheme.font(14, FontWeight.Medium),
            )
            // The button is hidden while busy, so no new detach can start from this list until the
            // current operation ends.
            if (canDetach && !busy.value) {
                TextButton(onClick = { confirmDetach.value = a }) {
                    Text("×", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // With three attachments, dividers follow rows 0 and 1 but not row 2; an empty list draws
        // nothing.
        if (index < list.lastIndex) KrmDivider(indent = 12.dp)
    }
}
