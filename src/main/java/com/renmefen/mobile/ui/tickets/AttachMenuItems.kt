/*
 * Builds the three entries of an attachment dropdown: camera capture, gallery image and any
 * document. Each entry first closes the menu by clearing the shared attachMenu flag, then starts
 * one of the launchers the caller registered. Results arrive through those launchers' own
 * callbacks, not here.
 */
package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.ui.documents.launchCamera
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

internal class AttachMenuItems(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val docPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val attachMenu: MutableState<Boolean>,
    private val cameraFile: MutableState<File?>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a column such as a
     * dropdown's content; items render in the order camera, gallery, document.
     */
    @Composable fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text("Prendre une photo") },
            onClick = { attachMenu.value = false; launchCamera(context, cameraLauncher, cameraFile) },
            leadingIcon = { Icon(Icons.Default.PhotoCamera, null) },
        )
        DropdownMenuItem(
            text = { Text("Photo de la galerie") },
            onClick = {
                attachMenu.value = false
                photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            leadingIcon = { Icon(Icons.Default.Image, null) },
        )
        DropdownMenuItem(
            text = { Text("Document") },
            onClick = { attachMenu.value = false; docPicker.launch("*/*") },
            leadingIcon = { Icon(Icons.Default.Description, null) },
        )
    }
}
