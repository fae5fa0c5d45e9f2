/*
 * Photo capture and gallery picking for project forms. Both routes end in an UploadFile whose
 * field name is the given cta. The camera writes into a cache file exposed through FileProvider.
 * The gallery returns a content URI. The tasks launched on the composition's coroutine scope
 * either deliver the photo through onPicked or report a message through onError.
 * ProjectPhotoPicker wraps the buttons and renames each result with a prefix. It shows either the
 * chosen file with a remove action or the buttons with any last error.
 */
package com.renmefen.mobile.ui.projects

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File

/** Boutons « Photo » (caméra) et « Galerie » : la photo, ré-encodée en JPEG, part sous le champ [cta]. */
@Composable
internal fun ProjPhotoButtons(cta: String, busy: Boolean = false, onError: (String) -> Unit, onPicked: (UploadFile) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the temp file the camera is writing to, between the launch and the result callback.
    // rememberSaveable lets this survive configuration changes while the camera activity is in
    // front.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile.value ?: return@rememberLauncherForActivityResult
        // The slot is cleared before the result is handled, so each temp file is processed at most
        // once.
        cameraFile.value = null
        // A cancelled or failed capture deletes the empty temp file straight away. A successful
        // one hands the file to the camera task.
        if (ok) scope.launch { projPhotoCameraTask(file, scope, onError, onPicked, cta) } else file.delete()
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { projPhotoGalleryTask(context, uri, scope, onError, onPicked, cta) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tap creates a fresh uniquely named "projet_*.jpg" in cache/camera. The file must be
        // shared through the FileProvider authority Brand.FILE_AUTHORITY, because the camera app
        // writes to it through a content URI rather than a path.
        KrmSecondaryButton("Photo", Modifier.weight(1f), icon = Icons.Filled.PhotoCamera, enabled = !busy, onClick = {
            val dir = File(context.cacheDir, "camera").apply { mkdirs() }
            val file = File.createTempFile("projet_", ".jpg", dir)
            cameraFile.value = file
            camera.launch(FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file))
        })
        KrmSecondaryButton("Galerie", Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary, enabled = !busy, onClick = {
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        })
    }
}

/** Ré-encode en JPEG et livre la photo, ou signale une photo illisible. */
internal fun projPhotoButtonsDeliver(scope: CoroutineScope, onError: (String) -> Unit, onPhoto: (UploadFile) -> Unit, field: String, bytes: ByteArray?) {
    // Encoding runs in a new coroutine on the given scope. If the encoder returns null, the caller
    // gets the message "Photo illisible." instead of a file.
    scope.launch {
        val jpeg = ProjPhotoJpegEncoder(bytes).encode()
        // The name carries the current millisecond timestamp, for example photo-1700000000000.jpg,
        // and the type is always image/jpeg, whatever the source format was.
        if (jpeg == null) onError("Photo illisible.") else onPhoto(UploadFile(field, "photo-${System.currentTimeMillis()}.jpg", jpeg, "image/jpeg"))
    }
}

/** JPEG qualité 85 ; null si l'image ne se décode pas. */
internal fun projJpeg(raw: ByteArray): ByteArray? {
    // BitmapFactory returns null for bytes it cannot decode, including an empty array, and that
    // null is passed straight back. Any decodable format, such as PNG or WebP, is re-compressed as
    // JPEG at quality 85.
    val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
    return ByteArrayOutputStream().use { out ->
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }
}

/** Justificatif choisi (nom + retrait) ou boutons de prise de vue ; le fichier est nommé d'après [prefix]. */
@Composable
internal fun ProjectPhotoPicker(value: UploadFile?, prefix: String, onRemove: () -> Unit, onChanged: (UploadFile) -> Unit) {
    val error = remember { mutableStateOf<String?>(null) }
    if (value != null) Row(verticalAlignment = Alignment.CenterVertically) {
        Text(value.name, Modifier.weight(1f), style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
        TextButton(onClick = onRemove) { Text("Retirer") }
    } else {
        // The buttons always submit under the field name "file". The picked name gets the prefix,
        // so with prefix "justif" a file named photo-123.jpg becomes justif-photo-123.jpg.
        ProjPhotoButtons("file", onError = { error.value = it }, onPicked = { onChanged(it.copy(name = "$prefix-${it.name}")) })
        error.value?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.danger) }
    }
}
