/*
 * Wraps the file-picking card content in a KrmCard with 12 dp padding, so that it can sit as a
 * single lazy-list item, and forwards every state holder and launcher unchanged.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.components.KrmCard

import java.io.File

/** List item wrapping the file-picking content in a card. */
@Composable
internal fun LazyItemScope.AppelOffreAiItemContent(
    files: SnapshotStateList<PickedFile>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    picker: ManagedActivityResultLauncher<String, List<Uri>>,
    cameraFile: MutableState<File?>,
    error: MutableState<String?>,
) {
    KrmCard(padding = 12.dp) {
        // This call compiles only because the KrmCard content lambda supplies the ColumnScope
        // receiver that the extension needs.
        AppelOffreAiCardContent(files, context, camera, picker, cameraFile, error)
    }
}
