/*
 * Renders the receipt part of an expense line sheet as a composable that only reads and writes
 * state owned by its caller. It shows one of three views: a loading indicator while a photo is
 * being prepared, a thumbnail with its size, a remove action and the AI reading status once a
 * preview bitmap exists, or camera and gallery buttons when nothing is attached. The camera and
 * picker launchers are passed in, so their results are handled outside this composable. Removing
 * the photo resets the bytes, the preview, the scanned flag and the scan error together.
 */
package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.documents.launchCamera
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File

/**
 * Carte « Justificatif » d'une ligne de frais : capture (appareil photo ou galerie),
 * aperçu de la photo, puis état de la lecture IA (en cours, réussie ou en échec).
 */
@Composable
internal fun ColumnScope.ReceiptFieldContent(
    schema: ServerFormSchema,
    requiresReceipt: Boolean,
    watched: Map<String, Any?>,
    lineIssues: Map<String, String>,
    fieldErrs: MutableState<FormFieldErrors>,
    category: MutableState<ExpenseCategory>,
    receiptPreviewState: MutableState<Bitmap?>,
    preparingPhotoState: MutableState<Boolean>,
    receiptState: MutableState<ByteArray?>,
    scannedState: MutableState<Boolean>,
    scanErrorState: MutableState<String?>,
    scanningState: MutableState<Boolean>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    cameraFile: MutableState<File?>
) {
    // Delegated properties: reads and assignments go straight to the caller's MutableState
    // objects, so a change here recomposes the caller and the reverse. preparingPhoto and scanning
    // are val because this composable only reads them.
    var receiptPreview by receiptPreviewState
    val preparingPhoto by preparingPhotoState
    var receipt by receiptState
    var scanned by scannedState
    var scanError by scanErrorState
    val scanning by scanningState

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                ExpenseLineForm.label(schema, "receipt", "Justificatif"),
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
                color = KrmTheme.Gray.g700,
                modifier = Modifier.weight(1f)
            )
            // Header caption, for example "Obligatoire · <max label> max" in the danger colour
            // when a receipt is required, or "Facultatif · …" in muted grey otherwise.
            Text(
                (if (requiresReceipt) "Obligatoire" else "Facultatif") +
                    " · " + ExpenseLineForm.receiptMaxLabel(schema) + " max",
                style = KrmTheme.captionFont,
                color = if (requiresReceipt) KrmTheme.danger else KrmTheme.Gray.textMuted
            )
        }
        // Error for the "receipt" key sits before the branches, so it stays visible in the
        // loading, preview and empty views alike.
        ExpenseLineSheetErr(watched, lineIssues, fieldErrs, category, "receipt")
        // Copying into locals lets the null check smart-cast preview inside its branch, which a
        // delegated property would not allow.
        val preview = receiptPreview
        val busy = preparingPhoto
        // Preparing is tested before the preview, so the loading indicator replaces any preview
        // for as long as preparingPhoto is true.
        if (busy) {
            com.renmefen.mobile.ui.components.KrmLoading(message = "Préparation de la photo…")
        } else if (preview != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // ContentScale.Crop fills the 84 dp square, trimming the longer side of the
                // bitmap, and the clip rounds its corners.
                androidx.compose.foundation.Image(
                    bitmap = preview.asImageBitmap(),
                    contentDescription = "Justificatif",
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Photo prête à l'envoi", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                    // receipt can be null while a preview exists; the size line is then left out.
                    // The size uses integer division, e.g. 250000 bytes / 1024 gives 244 Ko.
                    val bytes = receipt
                    if (bytes != null) {
                        Text(
                            "JPEG · ${bytes.size / 1024} Ko",
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g500
                        )
                    }
                    // Suppression : on revient à l'état vide en purgeant tous les états d'un
                    // scan (octets, aperçu, auto-remplissage, erreur).
                    Text(
                        "Retirer",
                        style = KrmTheme.font(13, FontWeight.SemiBold),
                        color = KrmTheme.danger,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable {
                                receipt = null
                                receiptPreview = null
                                scanned = false
                                scanError = null
                            }
                            .padding(vertical = 4.dp)
                    )
                }
            }
            // Lecture IA en cours : aperçu affiché, pas encore de résultat.
            if (scanning) {
                // scanning is checked first, so an ongoing reading hides any earlier success or
                // error message. When none of the three applies, nothing appears under the
                // thumbnail.
                com.renmefen.mobile.ui.components.KrmLoading(message = "Lecture du justificatif par l'IA…")
            } else if (scanned) {
                // L'IA a pré-rempli les champs ci-dessous ; l'employé doit les vérifier.
                Text(
                    "✓ Champs pré-remplis par l'IA — vérifiez-les avant d'enregistrer.",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.success
                )
            } else if (scanError != null) {
                // La lecture automatique a échoué : la saisie manuelle reste possible.
                Text(
                    "Lecture IA impossible (${scanError}) — remplissez les champs manuellement.",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500
                )
            }
        } else {
            // Empty state: both buttons take equal widths through weight(1f).
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // launchCamera receives the context, the camera launcher and cameraFile, the state
                // that holds the file used for the capture.
                KrmSecondaryButton(
                    "Photo",
                    icon = Icons.Filled.CameraAlt,
                    modifier = Modifier.weight(1f),
                    onClick = { launchCamera(context, cameraLauncher, cameraFile) }
                )
                // The system picker is limited to images by ImageOnly. The chosen Uri, or null
                // when the user cancels, goes to the photoPicker result callback held by the
                // caller.
                KrmSecondaryButton(
                    "Galerie",
                    icon = Icons.Filled.PhotoLibrary,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                )
            }
            // This hint appears only while no photo is attached, telling the user that date,
            // amount and VAT will be read and must be checked.
            Text(
                "Photo lue automatiquement par l'IA (date, montant, TVA) — à vérifier ensuite.",
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.textMuted
            )
        }
    }
}
