package com.renmefen.mobile.ui.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.ui.forms.ServerFormValues
import com.renmefen.mobile.ui.ged.jpegForUpload
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composant partagé d'ajout de fichiers.
 *
 * La validation est déléguée à [PickedFileRules] ; ici on ne fait que de la lecture
 * de Uri (Context) et de la présentation (KrmSecondaryButton). La compression photo
 * réutilise `jpegForUpload` (package ged).
 */

@Composable
fun rememberFilePicker(
    multiple: Boolean,
    maxKb: Int?,
    tokens: List<String>?,
    photoPrefix: String = "justificatif",
    onError: (String) -> Unit,
    onPicked: (List<PickedFile>) -> Unit,
): FilePicker {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Le fichier cible de l'appareil photo est mémorisé entre le lancement et le retour.
    var cameraFile by rememberSaveable { mutableStateOf<File?>(null) }

    // Octets, nom et mime déjà résolus par l'appelant. Une image (hors GIF) est
    // recompressée en JPEG ; le nom livré est alors neutre, et la validation porte
    // sur le FICHIER FINAL (un fichier trop gros est refusé, jamais tronqué).
    // Un fichier non-image passe INTACT (nom réel, format conservé).
    suspend fun accept(name0: String, mime0: String, raw0: ByteArray?): PickedFile? {
        val raw = raw0
        if (raw == null) {
            onError("Lecture du fichier impossible.")
            return null
        }
        // formatage à l'envoi : photo → JPEG ; sinon intouché
        val isImage = mime0.startsWith("image/") && mime0 != "image/gif"
        val prepared = if (isImage) jpegForUpload(raw) else raw
        // Identity test, not content equality: the image counts as recompressed only if
        // jpegForUpload returned a new array. If it hands back the same instance, the source mime
        // and name are kept.
        val recoded = isImage && prepared !== raw
        // mime TOUJOURS aligné sur le contenu livré (jamais l'attribut source faux).
        var mime = if (recoded) "image/jpeg" else mime0
        // nom livré : photo recompressée → nom NEUTRE ;
        // fichier non-image (ou non recompressé) → nom SOURCE inchangé.
        var name = if (isImage && recoded) {
            // The neutral name is built from photoPrefix and the current time in milliseconds, so
            // it does not depend on the source name.
            PickedFileRules.neutralPhotoName(photoPrefix, System.currentTimeMillis())
        } else {
            name0
        }
        // Checked after recompression, so maxKb and tokens apply to the bytes and mime actually
        // delivered, not to the source file.
        val validationError = PickedFileRules.check(name, mime, prepared.size, maxKb, tokens)
        if (validationError != null) {
            onError(validationError)
            return null
        }
        return PickedFile(name = name, mime = mime, bytes = prepared)
    }

    fun readAll(uris: List<Uri>) {
        // A cancelled picker returns an empty list; returning here avoids toggling busy for
        // nothing.
        if (uris.isEmpty()) return
        scope.launch {
            busy = true
            val out = mutableListOf<PickedFile>()
            for (uri in uris) {
                // type résolu sur le dispatcher courant ; nom et octets lus sur IO (sûr pour
                // un content:// distant/lent). Nom absent ou vide → « fichier ».
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                val name = withContext(Dispatchers.IO) { displayName(context, uri) } ?: "fichier"
                val raw = withContext(Dispatchers.IO) {
                    // A failed open, a null stream or a read error all give null, which accept
                    // reports as unreadable. The whole file is held in memory.
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                }
                // A rejected file only triggers onError for itself; the other files in the batch
                // are still delivered.
                accept(name, mime, raw)?.let { out.add(it) }
            }
            // onPicked is called once per batch, and never with an empty list.
            if (out.isNotEmpty()) onPicked(out)
            busy = false
        }
    }

    // Sélecteur d'images de la galerie.
    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(
            if (multiple) 10 else 2,
        ),
    ) { uris ->
        readAll(if (multiple) uris else uris.take(1))
    }

    // Sélecteur de documents système (PDF, DOCX, CSV, image…).
    val docPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        readAll(if (multiple) uris else uris.take(1))
    }

    // Appareil photo : écrit dans un fichier du cache (camera/), transmis via le
    // FileProvider. Le fichier est supprimé après lecture.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { ok ->
        val file = cameraFile
        // The capture file is deleted in every case: after reading, even if the read failed, and
        // on cancel or failure.
        if (ok && file != null) {
            scope.launch {
                busy = true
                val raw = withContext(Dispatchers.IO) {
                    val r = runCatching { file.readBytes() }.getOrNull()
                    file.delete()
                    r
                }
                // The name and mime given here are only fallbacks. Since the mime is image/jpeg, a
                // recompressed photo takes the neutral name.
                accept("photo.jpg", "image/jpeg", raw)
                    ?.let { onPicked(listOf(it)) }
                busy = false
            }
        } else {
            file?.delete()
        }
        // Cleared so that a later result cannot reuse an already deleted file.
        cameraFile = null
    }

    // The camera action records cameraFile before launching, so the result callback finds the
    // file. Each capture gets a new temp file under cache/camera, shared through the
    // Brand.FILE_AUTHORITY FileProvider.
    return FilePicker(
        camera = {
            val dir = File(context.cacheDir, "camera").apply { mkdirs() }
            val file = File.createTempFile("justif_", ".jpg", dir)
            cameraFile = file
            val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
            cameraLauncher.launch(uri)
        },
        gallery = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        files = { docPicker.launch(PickedFileRules.mimeFilter(tokens)) },
        busy = busy,
    )
}

// Nom affichable d'une Uri, ou null s'il est absent, vide ou illisible.
internal fun displayName(context: Context, uri: Uri): String? =
    runCatching {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()?.takeIf { it.isNotBlank() }

/**
 * Champ d'ajout d'un lot de fichiers : libellé, liste des pièces jointes
 * (nom · taille · ✕), puis la triple action Photo · Galerie · Fichier.
 * Chaque retrait est un bouton libellé « Retirer <nom> ».
 */
@Composable
fun PickedFilesField(
    label: String,
    files: List<PickedFile>,
    picker: FilePicker,
    onRemove: (PickedFile) -> Unit,
    hint: String? = null,
    canAddMore: Boolean = true,
    enabled: Boolean = true,
    errorText: String? = null,  // refus lisible (erreur près du champ)
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold))
        files.forEach { pj ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.AttachFile, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g500)
                Text(
                    pj.name,
                    Modifier.weight(1f),
                    color = KrmTheme.Gray.g800,
                    style = KrmTheme.bodyFont,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    ServerFormValues.sizeLabel(maxOf(1, pj.size / 1024)),
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
                IconButton(onClick = { onRemove(pj) }, enabled = enabled) {
                    Icon(Icons.Filled.Close, "Retirer ${pj.name}", tint = KrmTheme.Gray.g600)
                }
            }
        }
        // Without canAddMore, only the add actions are hidden; existing files stay listed and
        // removable.
        if (canAddMore) Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled while busy, so a second batch or capture cannot start while one is still
            // being read.
            KrmSecondaryButton(
                "Photo", Modifier.weight(1f), icon = Icons.Filled.PhotoCamera,
                enabled = enabled && !picker.busy,
            ) { picker.camera() }
            KrmSecondaryButton(
                "Galerie", Modifier.weight(1f), icon = Icons.Filled.PhotoLibrary,
                enabled = enabled && !picker.busy,
            ) { picker.gallery() }
            KrmSecondaryButton(
                "Fichier", Modifier.weight(1f), icon = Icons.Filled.AttachFile,
                enabled = enabled && !picker.busy,
            ) { picker.files() }
        }
        if (picker.busy) {
            Text("Préparation du fichier…", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        hint?.let {
            Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        errorText?.let {
            Text(it, Modifier.padding(top = 2.dp), color = KrmTheme.danger, style = KrmTheme.captionFont)
        }
    }
}
