/*
 * Renders the receipt part of a new-expense sheet. It shows a horizontally scrolling strip of
 * thumbnails for pending receipts, each with a remove button, then a warning for each receipt that
 * has a problem, with a manual amount field when no amount was read. It also shows a loading
 * message while a photo is being prepared, and two buttons to take a photo or pick images. All
 * state belongs to the caller: this code reads it, removes entries from the pending list, writes
 * manual amounts and starts the supplied launchers, whose results are handled by the caller's
 * callbacks.
 */
package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.documents.launchCamera
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File

/**
 * Receipt numbers in labels are the list index plus one, so they change after a removal.
 * preparingPhoto is only read here. cameraFile is only forwarded to launchCamera.
 */
@Composable
internal fun ColumnScope.ExpenseNewSheetColumnContent(
    pending: SnapshotStateList<PendingReceipt>,
    preparingPhoto: MutableState<Boolean>,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmWildcard Uri>>,
    cameraFile: MutableState<File?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "Tickets / justificatifs",
                            color = KrmTheme.Gray.g700,
                            style = KrmTheme.font(12.5, FontWeight.SemiBold)
                        )
                        // Miniatures (une par ticket)
                        if (pending.isNotEmpty()) {
                            // Horizontal scrolling keeps many thumbnails on one line instead of
                            // widening the sheet; rememberScrollState keeps the scroll offset
                            // across recompositions.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The index i is used both for the visible label and as the
                                // position to remove, so both always refer to the same entry in
                                // the current list.
                                pending.forEachIndexed { i, p ->
                                    Box {
                                        // When a receipt has no preview bitmap, no image is drawn,
                                        // but the remove button below is still shown inside an
                                        // otherwise empty Box.
                                        p.preview?.let {
                                            Image(
                                                bitmap = it.asImageBitmap(),
                                                contentDescription = "Ticket ${i + 1}",
                                                contentScale = ContentScale.Crop,
                                                modifier = Modifier
                                                    .size(72.dp)
                                                    .clip(RoundedCornerShape(10.dp))
                                            )
                                        }
                                        // Removing by index reshapes the list. With three
                                        // receipts, tapping the second removes index 1, and the
                                        // former third one is then shown as "Ticket 2".
                                        IconButton(
                                            onClick = { pending.removeAt(i) },
                                            modifier = Modifier
                                                .size(22.dp)
                                                .align(Alignment.TopEnd)
                                                .clip(CircleShape)
                                                .background(KrmTheme.Gray.g900.copy(alpha = 0.6f))
                                        ) {
                                            // The cross glyph is set in a small bold font so it
                                            // fits inside the 22 dp circular button.
                                            val style = KrmTheme.font(8.5, FontWeight.Bold)
                                            Text(
                                                "\u2715",
                                                color = Color.White,
                                                style = style,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Problème signalé par ticket + saisie manuelle si le montant n'a pas été lu
                        pending.forEachIndexed { i, p ->
                            val problem = p.problem
                            // Receipts without a problem get no line here; their thumbnails above
                            // are their only sign in this section.
                            if (problem != null) {
                                Text("Ticket ${i + 1} : $problem", color = KrmTheme.warning, style = KrmTheme.captionFont)
                                // The safe call also covers a receipt with no scan result: scan
                                // null gives a null amount, so the manual field appears in that
                                // case too.
                                if (p.scan?.amount == null) {
                                    // The field reads its value from p.manual and writes every
                                    // edit straight back to that receipt, so the typed amount is
                                    // kept per receipt rather than in shared state.
                                    KrmTextField(
                                        label = "Montant TTC du ticket ${i + 1} (€)",
                                        value = p.manual,
                                        onValueChange = { v -> p.manual = v },
                                        placeholder = "Ex. 12,50",
                                        keyboardType = KeyboardType.Decimal
                                    )
                                }
                            }
                        }
                        // Préparation de la photo
                        if (preparingPhoto.value) {
                            // The loader appears only while the caller keeps preparingPhoto true;
                            // nothing in this code sets or clears it.
                            KrmLoading(message = "Préparation de la photo…")
                        }
                        // Ajouter un ticket (photo ou galerie)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The context, launcher and file holder go to launchCamera. The
                            // Boolean camera result arrives in the callback of the launcher the
                            // caller registered.
                            KrmSecondaryButton("Photo", onClick = {
                                launchCamera(context, cameraLauncher, cameraFile)
                            }, icon = Icons.Filled.CameraAlt, modifier = Modifier.weight(1f))
                            // The request limits the picker to images. The launcher's result type
                            // is a list of URIs, which is why one pick can add several receipts.
                            // Both buttons use weight 1 and share the row equally.
                            KrmSecondaryButton("Galerie", onClick = {
                                galleryPicker.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly
                                    )
                                )
                            }, icon = Icons.Filled.PhotoLibrary, modifier = Modifier.weight(1f))
                        }
                        // The caption states that each receipt becomes its own expense line,
                        // pre-filled and meant to be checked by the user.
                        Text(
                            "Une ligne est créée par ticket, pré-remplie par l'IA (date, montant, TVA) — à vérifier sur la fiche.",
                            style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted
                        )

    }
}
