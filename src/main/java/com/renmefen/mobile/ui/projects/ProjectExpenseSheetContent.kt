/*
 * Renders the form for a new project expense inside a sheet and hands submission to saveExpense.
 * Every field reads and writes a MutableState supplied by the caller, so the caller owns the
 * form's values and they outlive this object. The type and date rows only set pickingState, and a
 * chosen receipt photo is previewed from its raw bytes. busyState locks both the close button and
 * the save button while a save runs.
 */
package com.renmefen.mobile.ui.projects

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. The repository, scope, project detail, store and callbacks are only
 * forwarded to saveExpense, while the state holders are read for display and written by user
 * input.
 */
private class ProjectExpenseSheetContent(
    private val repository: ProjectRepository,
    private val scope: CoroutineScope,
    private val detail: ProjectDetail?,
    private val onSaved: () -> Unit,
    private val store: AuthStore,
    private val onDismiss: () -> Unit,
    private val busyState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val typesState: androidx.compose.runtime.MutableState<List<ProjectExpenseType>?>,
    private val typeIdState: androidx.compose.runtime.MutableState<Long?>,
    private val pickingState: androidx.compose.runtime.MutableState<String?>,
    private val amountState: androidx.compose.runtime.MutableState<String>,
    private val dateState: androidx.compose.runtime.MutableState<String>,
    private val descriptionState: androidx.compose.runtime.MutableState<String>,
    private val billableState: androidx.compose.runtime.MutableState<Boolean>,
    private val photoState: androidx.compose.runtime.MutableState<com.renmefen.mobile.data.UploadFile?>,
) : @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit {
    /**
     * Implements the composable ColumnScope-receiver function type, so an instance can be passed
     * directly wherever sheet content of that shape is expected.
     */
    @Composable
    override fun invoke(sheet: ColumnScope) {
        // Contenu de la feuille « Nouvelle dépense » ; le choix du type et de
        // la date est signalé via pickingState et s'affiche en dehors d'ici.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // The title takes all remaining width through weight, which pushes the close button to
            // the end of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = KrmTheme.spacing, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Nouvelle dépense",
                    modifier = Modifier.weight(1f),
                    style = KrmTheme.headingFont,
                    color = KrmTheme.Gray.g900,
                )
                // Closing is disabled while busyState is true, so the sheet cannot be dismissed in
                // the middle of a save.
                IconButton(onClick = onDismiss, enabled = !busyState.value) {
                    Icon(Icons.Filled.Close, contentDescription = "Fermer")
                }
            }
            // weight with fill = false lets this scrolling area take only the height its content
            // needs, up to what is left. This keeps the save button below it on screen when the
            // keyboard or a long description leaves little room.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The banner appears only when errorState is non-null. Photo-picking failures
                // write to it here, and saveExpense also receives the same holder.
                errorState.value?.let { KrmErrorBanner(it) }

                val types = typesState.value
                // The shown name is looked up by id in the loaded list, so an id missing from the
                // list shows no value. A null list means the types are still loading: the row is
                // disabled and shows "Chargement…". An empty list also disables the row, and
                // otherwise it is enabled with "— Choisir —".
                KrmPickerRow(
                    label = "Type",
                    value = types?.firstOrNull { it.id == typeIdState.value }?.name,
                    placeholder = if (types == null) "Chargement…" else "— Choisir —",
                    enabled = types.isNullOrEmpty().not(),
                    onClick = { pickingState.value = "type" },
                )
                // Shown only after loading finished with zero types, not while types is still
                // null.
                if (types != null && types.isEmpty()) {
                    Text(
                        "Aucun type de dépense n'est paramétré pour ce projet.",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The amount is kept as the raw typed text with no parsing here. The decimal
                    // keyboard type only selects which keyboard opens, so the text can still hold
                    // whatever is entered.
                    KrmTextField(
                        value = amountState.value,
                        onValueChange = { amountState.value = it },
                        label = "Montant",
                        placeholder = "0,00",
                        keyboardType = KeyboardType.Decimal,
                        modifier = Modifier.weight(1f),
                    )
                    // docFmtDate only formats the stored dateState text for display; this row
                    // never edits the value.
                    KrmPickerRow(
                        label = "Date",
                        value = docFmtDate(dateState.value),
                        onClick = { pickingState.value = "date" },
                        modifier = Modifier.weight(1f),
                    )
                }

                // Each change keeps only the first 500 characters, so pasting a 600-character text
                // stores 500.
                KrmTextField(
                    value = descriptionState.value,
                    onValueChange = { descriptionState.value = it.take(500) },
                    label = "Description",
                    placeholder = "Ex. péage, fournitures…",
                    singleLine = false,
                    minLines = 2,
                )

                // Both the whole row and the Switch toggle the same flag. clip comes before
                // clickable so the press ripple follows the rounded corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { billableState.value = !billableState.value }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Refacturable au client",
                        modifier = Modifier.weight(1f),
                        style = KrmTheme.bodyFont,
                        color = KrmTheme.Gray.g900,
                    )
                    Switch(
                        checked = billableState.value,
                        onCheckedChange = { billableState.value = it },
                    )
                }

                Text(
                    "JUSTIFICATIF",
                    style = KrmTheme.labelFont,
                    color = KrmTheme.Gray.textMuted,
                )
                val photo = photoState.value
                if (photo != null) {
                    // The decode is remembered per photo value, so it runs again only when a
                    // different photo is set, not on every recomposition.
                    val image = remember(photo) {
                        // inSampleSize 4 decodes at a quarter of the width and height, so a
                        // 4000×3000 photo becomes a 1000×750 bitmap, ample for the 64 dp
                        // thumbnail.
                        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                        BitmapFactory.decodeByteArray(
                            photo.bytes,
                            0,
                            photo.bytes.size,
                            options,
                        )?.asImageBitmap()
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // decodeByteArray returns null for bytes it cannot decode. In that case
                        // the thumbnail is skipped, but the size text and the remove button still
                        // show.
                        image?.let { img ->
                            Image(
                                bitmap = img,
                                contentDescription = "Justificatif",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                            )
                        }
                        // Integer division rounds the size down to whole units of 1024 bytes, so
                        // 250,000 bytes shows 244 Ko and anything under 1024 bytes shows 0 Ko. The
                        // JPEG label is fixed text, whatever the bytes hold.
                        Text(
                            "${photo.bytes.size / 1024} Ko · JPEG",
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g600,
                            modifier = Modifier.weight(1f),
                        )
                        // Clearing photoState drops the preview and brings back the photo buttons
                        // on the next recomposition.
                        TextButton(onClick = { photoState.value = null }) { Text("Retirer") }
                    }
                } else {
                    // A picked file becomes the receipt, and a picking error goes to the shared
                    // error banner.
                    ProjPhotoButtons(
                        cta = "file",
                        onError = { errorState.value = it },
                        onPicked = { photoState.value = it },
                    )
                }
            }

            // The click lambda is rebuilt only when repository, scope, detail, onSaved or store
            // change. The form fields need no keys because the lambda passes their MutableState
            // holders rather than current values. The button is enabled only when not busy, a type
            // id is set and the amount is non-blank: with type 3 chosen and amount "  ", it stays
            // disabled.
            KrmPrimaryButton(
                text = "Enregistrer",
                onClick = remember(repository, scope, detail, onSaved, store) {
                    {
                        // One call passes everything the save uses: the services and callbacks
                        // plus every state holder, busyState and errorState included.
                        saveExpense(
                            repository,
                            scope,
                            typeIdState,
                            errorState,
                            amountState,
                            detail,
                            onSaved,
                            store,
                            busyState,
                            dateState,
                            descriptionState,
                            billableState,
                            photoState,
                        )
                    }
                },
                loading = busyState.value,
                enabled = !busyState.value && typeIdState.value != null && amountState.value.isNotBlank(),
                modifier = Modifier.padding(KrmTheme.spacing),
            )
        }
    }
}
