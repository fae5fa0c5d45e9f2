package com.renmefen.mobile.ui.documents

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File

/**
 * Holds no state of its own. Every field is a MutableState or launcher owned by the caller, so
 * writes made here recompose whoever reads those states.
 */
internal class PhotoCardContent(
    private val filePreview: MutableState<Bitmap?>,
    private val preparingPhoto: MutableState<Boolean>,
    private val fileBytes: MutableState<ByteArray?>,
    private val fileMime: MutableState<String?>,
    private val scanned: MutableState<Boolean>,
    private val scanError: MutableState<String?>,
    private val scanning: MutableState<Boolean>,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val cameraFile: MutableState<File?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Facture ou ticket", style = KrmTheme.font(12.5, FontWeight.SemiBold), color = KrmTheme.Gray.g700)
            // Read once so that the null check and asImageBitmap use the same bitmap.
            val preview = filePreview.value
            // The preparing state takes priority over everything else. While a file is being
            // prepared, any current file and the pick buttons are hidden.
            if (preparingPhoto.value) {
                KrmLoading(message = "Préparation du fichier…")
            } else if (fileBytes.value != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Without a preview bitmap, a generic document icon stands in.
                    if (preview != null) {
                        Image(
                            bitmap = preview.asImageBitmap(),
                            contentDescription = "Facture",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)),
                        )
                    } else {
                        Icon(Icons.Filled.Description, contentDescription = null, tint = krmPrimary, modifier = Modifier.size(40.dp))
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Any MIME type other than exactly "application/pdf" is labelled as a
                        // photo.
                        Text(
                            if (fileMime.value == "application/pdf") "PDF prêt à l'envoi" else "Photo prête à l'envoi",
                            style = KrmTheme.bodyFont,
                            color = KrmTheme.Gray.g900,
                        )
                        // Integer division truncates to whole units of 1,024 bytes. For example,
                        // 1,500 bytes shows "1 Ko", and anything under 1,024 bytes shows "0 Ko".
                        // The !! relies on the enclosing branch having seen fileBytes non-null in
                        // this same composition.
                        Text("${fileBytes.value!!.size / 1024} Ko", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        Text(
                            "Retirer",
                            style = KrmTheme.font(13, FontWeight.SemiBold),
                            color = KrmTheme.danger,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable {
                                    // Clearing fileBytes sends the sheet back to the three pick
                                    // buttons. The scan flags are cleared too, so a later file
                                    // does not show the old scan result. fileMime and cameraFile
                                    // are not touched here.
                                    fileBytes.value = null
                                    filePreview.value = null
                                    scanned.value = false
                                    scanError.value = null
                                }
                                .padding(vertical = 4.dp),
                        )
                    }
                }
                // Only one status line shows at a time. An ongoing scan hides both the success
                // note and the error, and a success hides any leftover error.
                if (scanning.value) {
                    KrmLoading(message = "Lecture de la facture par l'IA…")
                } else if (scanned.value) {
                    Text(
                        "✓ Champs pré-remplis par l'IA — vérifiez-les avant d'enregistrer.",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.success,
                    )
                } else if (scanError.value != null) {
                    Text(
                        "Lecture IA impossible (${scanError.value}) — remplissez les champs manuellement.",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    KrmSecondaryButton("Photo", Modifier.weight(1f), Icons.Filled.CameraAlt) { launchCamera(context, cameraLauncher, cameraFile) }
                    KrmSecondaryButton("Galerie", Modifier.weight(1f), Icons.Filled.PhotoLibrary) { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    // Limits the document picker to PDF files only.
                    KrmSecondaryButton("PDF", Modifier.weight(1f), Icons.Filled.Description) { pdfPicker.launch(arrayOf("application/pdf")) }
                }
                Text(
                    "Lue automatiquement par l'IA (fournisseur, montant, échéance…) — à vérifier ensuite.",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.textMuted,
                )
            }
        }
    }
}
