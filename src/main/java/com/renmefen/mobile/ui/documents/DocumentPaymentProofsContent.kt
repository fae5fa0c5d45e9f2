/*
 * Renders the optional proofs section: a label, one row per attached proof with a remove button,
 * and two buttons to add more. The proof list is shared snapshot state, so removing an entry here
 * recomposes the rows immediately. The camera and picker launchers are passed in, so their results
 * go to whatever callbacks their creator registered. The photo button passes the context, camera
 * launcher, cameraFile and error states on to takePhoto.
 */
package com.renmefen.mobile.ui.documents

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File

@Composable
internal fun ColumnScope.DocumentPaymentProofsContent(
    proofs: SnapshotStateList<PickedFile>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    cameraFile: MutableState<File?>,
    error: MutableState<String?>,
) {
    Text("Justificatifs (facultatif)", style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
    Spacer(Modifier.height(6.dp))
    // Each row captures its list position, so tapping close calls removeAt with that index, and
    // entries with the same name are still removed separately.
    proofs.forEachIndexed { index, file ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(file.name, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton(onClick = { proofs.removeAt(index) }) {
                Icon(Icons.Default.Close, null, tint = KrmTheme.Gray.g400, modifier = Modifier.size(15.dp))
            }
        }
    }
    // Both buttons use weight(1f), so they split the row width equally after the 8dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        KrmSecondaryButton(
            "Photo",
            onClick = {
                takePhoto(context, camera, cameraFile, error)
            },
            icon = Icons.Default.PhotoCamera,
            modifier = Modifier.weight(1f),
        )
        KrmSecondaryButton(
            "Fichier",
            onClick = { picker.launch("*/*") },
            icon = Icons.Default.AttachFile,
            modifier = Modifier.weight(1f),
        )
    }
}
