/*
 * Renders the recent-documents block of an affaire detail screen as loose siblings laid out by the
 * caller's parent: a document list, a photo-upload button with its menu, and an optional link to
 * the affaire's GED. All state lives in MutableState holders owned by the caller. A tapped row
 * writes its file into viewing, the button opens photoMenu, and the GED row sets showGedPanel, so
 * the caller reacts to those writes. uploadingPhoto is only read here, to relabel the button and
 * to keep the menu closed while an upload runs.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.messaging.relativeTime

/**
 * Rows appear in the order of recent. Only rootFolderId is read from ged. gedRepo is only handed
 * to GedThumb, and the camera parameters are only passed through to AffaireDetailCameraMenu.
 */
@Composable
internal fun AffaireDetailRecentDocsContent(
    recent: List<com.renmefen.mobile.ui.ged.GedFile>,
    ged: AffaireGed?,
    canGed: Boolean,
    viewing: androidx.compose.runtime.MutableState<com.renmefen.mobile.ui.ged.GedFile?>,
    gedRepo: com.renmefen.mobile.ui.ged.GedRepository,
    uploadingPhoto: androidx.compose.runtime.MutableState<Boolean>,
    photoMenu: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.net.Uri, Boolean>,
    photoPicker: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, android.net.Uri?>,
    cameraFile: androidx.compose.runtime.MutableState<java.io.File?>,
    primary: Color,
    showGedPanel: androidx.compose.runtime.MutableState<Boolean>
) {
        // The placeholder replaces the list only. Nothing returns early, so the photo button and
        // the GED link still render below it.
        if (recent.isEmpty()) {
            Text(
                text = "Aucun document pour l'instant.",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = com.renmefen.mobile.ui.theme.KrmTheme.Gray.textMuted,
                style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont
            )
        }
        // The index i only decides whether a divider follows the row.
        recent.forEachIndexed { i, f ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = {
                        viewing.value = f
                    })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                com.renmefen.mobile.ui.ged.GedThumb(
                    f,
                    gedRepo,
                    Modifier.size(40.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                )
                // The weight lets this column take the space left after the 40 dp thumbnail and
                // the chevron, so long names are ellipsized instead of pushing the chevron off
                // screen.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = f.displayName,
                        color = com.renmefen.mobile.ui.theme.KrmTheme.Gray.g900,
                        style = com.renmefen.mobile.ui.theme.KrmTheme.font(
                            14,
                            FontWeight.Medium
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // listOfNotNull drops missing parts before joining. createdAt wins when
                    // present, otherwise relativeTime of createdAtIso is used unless it is blank.
                    // Example: sizeHuman "2 Mo", createdAt null, a blank relative time and a null
                    // uploader give just "2 Mo". If every part is missing, the line is empty.
                    Text(
                        text = listOfNotNull(
                            f.sizeHuman,
                            ((f.createdAt) ?: (relativeTime(f.createdAtIso).takeIf { it.isNotBlank() })),
                            f.uploadedByName
                        ).joinToString(" · "),
                        color = com.renmefen.mobile.ui.theme.KrmTheme.Gray.g500,
                        style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Icon(
                    Icons.Filled.ChevronRight,
                    null,
                    Modifier.size(16.dp),
                    tint = com.renmefen.mobile.ui.theme.KrmTheme.Gray.g300
                )
            }
            // Dividers go between rows, never after the last one. The 66 dp indent equals 14 dp
            // padding plus the 40 dp thumbnail plus 12 dp spacing, so the line starts under the
            // text column.
            if (i < recent.lastIndex) com.renmefen.mobile.ui.components.KrmDivider(
                indent = 66.dp
            )
        }
        // A full-width divider always separates the list, or its placeholder, from the actions
        // below.
        com.renmefen.mobile.ui.components.KrmDivider()
        Box(Modifier.padding(14.dp), contentAlignment = Alignment.TopStart) {
            // While uploadingPhoto is true, taps do nothing, so a second capture or pick cannot
            // start during an upload.
            com.renmefen.mobile.ui.components.KrmSecondaryButton(
                if (uploadingPhoto.value) "Envoi de la photo…" else "Ajouter une photo",
                icon = Icons.Filled.PhotoCamera,
                onClick = {
                    if (!uploadingPhoto.value) photoMenu.value = true
                })
            // Placed in the same Box as the button, the menu opens at the button's position.
            // Dismissing it clears photoMenu, which is the only flag controlling its visibility.
            DropdownMenu(
                expanded = photoMenu.value,
                onDismissRequest = { photoMenu.value = false },
                containerColor = com.renmefen.mobile.ui.theme.KrmTheme.cardBackground
            ) {
                // The menu content receives both launchers, the cameraFile holder and photoMenu
                // itself, so whatever it starts uses the caller's state.
                AffaireDetailCameraMenu(
                    context,
                    cameraLauncher,
                    photoPicker,
                    photoMenu,
                    cameraFile,
                    primary
                )
            }
        }
        // The safe call makes a null ged hide the link. Both a root folder id and canGed are
        // needed before it shows.
        if (ged?.rootFolderId != null && canGed) {
            com.renmefen.mobile.ui.components.KrmDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = {
                        showGedPanel.value = true
                    })
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    Icons.Filled.Folder,
                    null,
                    Modifier.size(18.dp),
                    tint = primary
                )
                Text(
                    "Ouvrir la GED de l'affaire",
                    Modifier.weight(1f),
                    color = primary,
                    style = com.renmefen.mobile.ui.theme.KrmTheme.font(14, FontWeight.SemiBold)
                )
                Icon(
                    Icons.Filled.ChevronRight,
                    null,
                    Modifier.size(18.dp),
                    tint = primary
                )
            }
        }
}
