/*
 * Renders a secondary button inside a lazy list item that starts a photo capture through
 * launchCamera. It only reads `preparing` and never sets it, so whoever owns that state decides
 * when the button is disabled.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.ui.documents.launchCamera
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import java.io.File

/** « Prendre une photo », désactivé pendant la préparation du fichier. */
@Composable
internal fun LazyItemScope.CameraButton(
    ctx: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    preparing: MutableState<Boolean>,
    cameraFile: MutableState<File?>,
) {
    // cameraFile is passed as a state, not as its value, so anything launchCamera stores in it is
    // seen by every other holder of that state.
    KrmSecondaryButton(
        text = "Prendre une photo",
        icon = Icons.Filled.CameraAlt,
        enabled = !preparing.value,
        onClick = { launchCamera(ctx, cameraLauncher, cameraFile) },
        modifier = Modifier.padding(vertical = 6.dp),
    )
}
