package com.renmefen.mobile.ui.affaires

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.launch

/** Photo facultative d'une fiche terrain : appareil photo ou galerie, puis aperçu du nom et retrait. */
@Composable
internal fun FieldPhotoPicker(photo: PickedFile?, onPhotoChange: (PickedFile?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile.value ?: return@rememberLauncherForActivityResult
        cameraFile.value = null
        if (ok) scope.launch { captureFieldPhoto(onPhotoChange, file, error) } else file.delete()
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { pickGalleryPhoto(onPhotoChange, context, uri, error) }
    }
    if (photo != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(photo.name, Modifier.weight(1f), color = KrmTheme.Gray.g700, style = KrmTheme.captionFont)
            ActionLink("Retirer", KrmTheme.danger) { onPhotoChange(null) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            KrmSecondaryButton("Photo", Modifier.weight(1f), icon = Icons.Filled.PhotoCamera, onClick = {
                val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                val file = File.createTempFile("reserve_", ".jpg", dir)
                cameraFile.value = file
                camera.launch(FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file))
            })
            KrmSecondaryButton("Galerie", Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary, onClick = {
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            })
        }
    }
    error.value?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
}
