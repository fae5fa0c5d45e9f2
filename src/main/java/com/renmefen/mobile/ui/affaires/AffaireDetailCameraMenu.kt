/*
 * Builds the two photo-source entries of a dropdown menu, one for the camera and one for the
 * gallery. The caller owns the menu-visibility flag, the two activity-result launchers and the
 * state that receives the camera file. Each entry hides the menu and then starts its launcher, so
 * results arrive through callbacks registered elsewhere.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import java.io.File
import com.renmefen.mobile.ui.maintenance.launchCamera

/** Camera and photo-library entries of the photo dropdown menu. */
@Composable
internal fun ColumnScope.AffaireDetailCameraMenu(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoMenu: MutableState<Boolean>,
    cameraFile: MutableState<File?>,
    primary: Color,
) {
    // Hides the menu before starting the camera, so it is not left open when the capture result
    // comes back; the cameraFile state is handed to launchCamera along with the launcher.
    DropdownMenuItem(
        text = { Text("Prendre une photo") },
        onClick = {
            photoMenu.value = false
            launchCamera(context, cameraLauncher, cameraFile)
        },
        leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = primary) },
    )
    // The gallery entry routes through launchPhotoPicker, which does the same close-then-launch
    // sequence as the camera entry.
    DropdownMenuItem(
        text = { Text("Choisir dans la galerie") },
        onClick = { launchPhotoPicker(photoPicker, photoMenu) },
        leadingIcon = { Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = primary) },
    )
}

/**
 * Closes the dropdown and opens the system visual-media picker.
 */
private fun launchPhotoPicker(
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoMenu: MutableState<Boolean>,
) {
    photoMenu.value = false
    // The ImageOnly filter limits the picker to images; the launcher's result is a nullable Uri,
    // which is null when the user backs out without choosing.
    photoPicker.launch(
        androidx.activity.result.PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly,
        ),
    )
}
