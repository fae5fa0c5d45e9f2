/*
 * Shows the pending uploads in a caller-owned SnapshotStateList, with a count header and one row
 * per file holding a type icon, name, size and remove control. Removing a file changes the shared
 * list in place, so the header and the rows recompose from the new contents.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/** Compteur + liste des fichiers encore en file (retrait possible avant envoi). */
@Composable
fun ColumnScope.UploadQueueContent(queue: SnapshotStateList<PendingUpload>, primary: Color) {
    // The count comes from the live list, so removing one of three entries turns (3) into (2).
    Text(
        "À ENVOYER (${queue.size})",
        style = KrmTheme.labelFont,
        color = KrmTheme.Gray.textMuted,
    )
    Spacer(Modifier.height(6.dp))
    queue.forEachIndexed { index, upload ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only MIME types starting with "image/" get the image icon; all others get the
            // generic file icon.
            Icon(
                if (upload.mime.startsWith("image/")) Icons.Filled.Image else Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = primary,
            )
            // weight(1f) gives the name the leftover width and one ellipsized line, keeping the
            // size and remove icon on the row.
            Text(
                upload.name,
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g900,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The size is the length of the in-memory byte array, widened to Long for humanSize.
            Text(
                humanSize(upload.bytes.size.toLong()),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.textMuted,
            )
            // Removal uses the index captured when this row was composed; after removeAt the loop
            // re-runs, so removing index 1 of three moves the former index 2 to 1.
            Icon(
                Icons.Filled.Cancel,
                contentDescription = "Retirer",
                modifier = Modifier
                    .size(18.dp)
                    .clickable { queue.removeAt(index) },
                tint = KrmTheme.Gray.g300,
            )
        }
    }
}
