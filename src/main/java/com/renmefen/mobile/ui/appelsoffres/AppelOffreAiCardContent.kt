/*
 * Renders the card body of the tender AI form: a caption, one row per picked file with a remove
 * button, then two equal-width Photo and Fichiers buttons. It holds no state of its own, since the
 * file list, the camera target file and the error slot are all hoisted from the caller. The two
 * launchers deliver their results to callbacks registered wherever they were created. Removing
 * from the snapshot list here recomposes the rows at once.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import java.io.File

/** Card body listing the picked files, with buttons to take a photo or pick more files. */
@Composable
internal fun ColumnScope.AppelOffreAiCardContent(
    files: SnapshotStateList<PickedFile>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    picker: ManagedActivityResultLauncher<String, List<Uri>>,
    cameraFile: MutableState<File?>,
    error: MutableState<String?>,
) {
    Text(
        "L'IA lit les PDF, Word et Excel du dossier (DCE, CCTP, RC…) et vos instructions ; les photos sont jointes au dossier.",
        color = KrmTheme.Gray.g600,
        style = KrmTheme.captionFont,
    )
    Spacer(Modifier.height(8.dp))
    // The rows are rebuilt whenever the snapshot list changes, so each remove lambda captures the
    // index that is current for that composition.
    files.forEachIndexed { i, f ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the name whatever width the remove button leaves, and long names are
            // cut to one line with an ellipsis.
            Text(
                f.name,
                modifier = Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With three files, tapping the second one calls removeAt(1), and the third file moves
            // to index 1 on the next recomposition.
            IconButton(onClick = { files.removeAt(i) }) { Icon(Icons.Filled.Close, "Retirer") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Passes the camera launcher to takePhoto together with the shared target-file and error
        // states.
        KrmSecondaryButton(
            text = "Photo",
            icon = Icons.Filled.PhotoCamera,
            onClick = { takePhoto(context, camera, cameraFile, error) },
            modifier = Modifier.weight(1f),
        )
        // Requests any MIME type, and the picked URIs arrive in the launcher's result callback
        // rather than here.
        KrmSecondaryButton(
            text = "Fichiers",
            icon = Icons.Filled.AttachFile,
            onClick = { picker.launch("*/*") },
            modifier = Modifier.weight(1f),
        )
    }
}
