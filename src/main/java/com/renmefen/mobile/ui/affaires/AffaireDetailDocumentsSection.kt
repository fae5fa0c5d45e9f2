/*
 * Renders the "Documents" block of an affaire detail inside a lazy list item. A header label is
 * built from the GED file count and the recent files are read from the detail. Rendering is handed
 * to AffaireDetailRecentDocsContent, along with the permission flag, repository, shared UI state
 * and photo launchers that it needs.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import java.io.File
import com.renmefen.mobile.ui.maintenance.Section

/**
 * Documents section of the affaire detail: files count and the recent GED files.
 */
@Composable
internal fun LazyItemScope.AffaireDetailDocumentsSection(
    d: AffaireDetail,
    canGed: Boolean,
    viewing: MutableState<GedFile?>,
    gedRepo: GedRepository,
    uploadingPhoto: MutableState<Boolean>,
    photoMenu: MutableState<Boolean>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    cameraFile: MutableState<File?>,
    primary: Color,
    showGedPanel: MutableState<Boolean>,
) {
    // A null ged or a null recentFiles list both yield an empty list, so the content composable
    // always receives a non-null list.
    val docs =
        d.ged
            ?.recentFiles
            .orEmpty()
    val filesCount = d.ged?.filesCount
    // The label is built only when a count is present: 3 gives "3 fichier(s)" and 0 gives "0
    // fichier(s)". With no GED data, meta stays null.
    val meta = if (filesCount != null) "$filesCount fichier(s)" else null
    Section("Documents", meta) {
        // d.ged is passed alongside the extracted docs list, so the content also receives the raw
        // value, which may be null.
        AffaireDetailRecentDocsContent(
            docs,
            d.ged,
            canGed,
            viewing,
            gedRepo,
            uploadingPhoto,
            photoMenu,
            context,
            cameraLauncher,
            photoPicker,
            cameraFile,
            primary,
            showGedPanel,
        )
    }
}
