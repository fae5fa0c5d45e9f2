/*
 * Renders the bottom-sheet form that creates a purchase invoice and sends it through the
 * repository. BuyingInvoiceCreateSheetContent draws a fixed header and a scrollable column of
 * cards: attachment, reference and dates, supplier, amount and VAT, and payment. It ends with the
 * create button, which calls the private save function. PhotoCardContent draws the attachment
 * card. All form state comes in as MutableState objects owned by the caller, so every read and
 * write here is shared with that owner and survives recomposition of these classes. save turns
 * that state into a string map plus an optional file triple, calls createBuying in the given
 * scope, and on success records the supplier before handing the result to onCreated.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.VatRateDto
import com.renmefen.mobile.data.VatRateOptions
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSectionLabel
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the attachment card from state it does not own. It changes that state only through the
 * "Retirer" action. The three launchers fill the file state from outside this class.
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
            val preview = filePreview.value
            // Preparation wins over an existing file, so while a file is being prepared the card
            // shows only the loader, even if earlier bytes are still set.
            if (preparingPhoto.value) {
                KrmLoading(message = "Préparation du fichier…")
            } else if (fileBytes.value != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With no bitmap preview, a generic document icon stands in. This is the case
                    // for a PDF, whose card shows no thumbnail.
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
                        // Only the exact MIME string "application/pdf" gets the PDF label. Any
                        // other value, including null, is labelled as a photo.
                        Text(
                            if (fileMime.value == "application/pdf") "PDF prêt à l'envoi" else "Photo prête à l'envoi",
                            style = KrmTheme.bodyFont,
                            color = KrmTheme.Gray.g900,
                        )
                        // Integer division truncates the size. For example, 1500 bytes shows "1
                        // Ko" and anything under 1024 bytes shows "0 Ko". The else-if above
                        // guarantees fileBytes is non-null here.
                        Text("${fileBytes.value!!.size / 1024} Ko", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        Text(
                            "Retirer",
                            style = KrmTheme.font(13, FontWeight.SemiBold),
                            color = KrmTheme.danger,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable {
                                    // Clearing these four values sends the card back to the picker
                                    // buttons and drops any earlier AI scan status. fileMime and
                                    // fileName are left as they are, but save ignores them when
                                    // fileBytes is null.
                                    fileBytes.value = null
                                    filePreview.value = null
                                    scanned.value = false
                                    scanError.value = null
                                }
                                .padding(vertical = 4.dp),
                        )
                    }
                }
                // The status lines are checked in a fixed order: scanning, then success, then
                // error. When none applies, no status line is shown under the file row.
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
                // There are three ways to supply a file. The camera goes through launchCamera,
                // which receives cameraFile. The gallery is limited to images, and the document
                // picker is filtered to the PDF MIME type.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    KrmSecondaryButton("Photo", Modifier.weight(1f), Icons.Filled.CameraAlt) { launchCamera(context, cameraLauncher, cameraFile) }
                    KrmSecondaryButton("Galerie", Modifier.weight(1f), Icons.Filled.PhotoLibrary) { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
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

/**
 * Crée la facture d'achat à partir des champs saisis, puis transmet le document créé à [onCreated].
 */
private fun save(
    repo: DocumentRepository,
    canSave: Boolean,
    scope: CoroutineScope,
    onCreated: (DocDetail) -> Unit,
    store: AuthStore,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    amount: Double?,
    referenceFournisseur: MutableState<String>,
    date: MutableState<LocalDate?>,
    dueDate: MutableState<LocalDate?>,
    taxRate: MutableState<Double?>,
    supplier: MutableState<DocCustomerHit?>,
    newSupplierName: MutableState<String?>,
    paymentMethod: MutableState<String?>,
    iban: MutableState<String?>,
    bic: MutableState<String?>,
    fileBytes: MutableState<ByteArray?>,
    fileMime: MutableState<String?>,
    fileName: MutableState<String?>,
) {
    // This mirrors the button's enabled state. When saving is not allowed it returns without
    // touching any state, so no request starts.
    if (!canSave) return
    // Setting saving before the coroutine starts switches the button to its loading label at once.
    // Clearing error removes the banner from a previous failed attempt.
    saving.value = true
    error.value = null
    scope.launch {
        // Building the map happens inside runCatching, so any exception, including one from the
        // non-null assertions on the dates or the amount, ends up in the failure branch. Null
        // values are dropped by filterValues, so optional keys are simply absent from the request.
        // A chosen supplier sends only customer_id. With no supplier, a new name such as "  abc  "
        // is sent as "abc", and a blank name is omitted. An amount of 1234.5 is sent as "1234.5".
        // The file part is null when there are no bytes; otherwise the MIME type defaults to
        // "application/pdf" and the name to "facture".
        val r = runCatching { repo.createBuying(
            mapOf(
                "buy_doc_ref" to referenceFournisseur.value.trim(),
                "buy_doc_date" to DATE_FORMAT.format(date.value!!),
                "due_date" to DATE_FORMAT.format(dueDate.value!!),
                "customer_id" to supplier.value?.id?.toString(),
                "new_customer_name" to (supplier.value?.let { null } ?: newSupplierName.value?.trim()?.ifBlank { null }),
                "payment_method" to paymentMethod.value,
                "ht_amount" to amount!!.toString(),
                "tax_rate" to taxRate.value?.let { VatRateOptions.wire(it) },
                "iban" to iban.value?.trim()?.ifBlank { null },
                "bic" to bic.value?.trim()?.ifBlank { null },
            ).filterValues { it != null }.mapValues { it.value!! },
            fileBytes.value?.let { Triple(it, fileMime.value ?: "application/pdf", fileName.value ?: "facture") },
        ) }
        // saving is reset before the result is handled, so the button is re-enabled on both
        // success and failure.
        saving.value = false
        // On success the returned document's customer is stored as a recent supplier before
        // onCreated runs. On failure the exception message is shown, or a fallback text when the
        // message is null.
        r.fold(
            onSuccess = { d ->
                store.addRecentSupplier(d.customer)
                onCreated(d)
            },
            onFailure = { e -> error.value = e.message ?: "Création impossible." },
        )
    }
}

/**
 * Contenu de la fiche « Nouvelle facture d'achat » : pièce jointe, références et dates, fournisseur,
 * montant et TVA, mode de paiement, puis le bouton de création.
 */
class BuyingInvoiceCreateSheetContent(
    private val onDismiss: () -> Unit,
    private val primary: Color,
    private val validationMessage: String?,
    private val canSave: Boolean,
    private val repo: DocumentRepository,
    private val scope: CoroutineScope,
    private val amount: Double?,
    private val onCreated: (DocDetail) -> Unit,
    private val store: AuthStore,
    private val error: MutableState<String?>,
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
    private val referenceFournisseur: MutableState<String>,
    private val date: MutableState<LocalDate?>,
    private val showDatePicker: MutableState<Boolean>,
    private val dueDate: MutableState<LocalDate?>,
    private val showDueDatePicker: MutableState<Boolean>,
    private val supplier: MutableState<DocCustomerHit?>,
    private val supplierQuery: MutableState<String>,
    private val newSupplierName: MutableState<String?>,
    private val searchingSupplier: MutableState<Boolean>,
    private val supplierHits: MutableState<List<DocCustomerHit>>,
    private val totalHtText: MutableState<String>,
    private val taxRates: List<Double>,
    private val servedVat: List<VatRateDto>,
    private val taxRate: MutableState<Double?>,
    private val paymentMethod: MutableState<String?>,
    private val iban: MutableState<String?>,
    private val bic: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val fileName: MutableState<String?>,
) {
    // This is a ColumnScope extension operator, so the caller runs it on an instance while inside
    // a column receiver. Everything it shows is read from the constructor's states and values.
    @Composable
    operator fun ColumnScope.invoke() {
        // Navigation-bar and IME insets keep the form and its button above the system bar and the
        // keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title row sits outside the scrolling column, so the close button stays visible
            // while the form scrolls. The close button calls onDismiss directly.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "Nouvelle facture d'achat",
                    modifier = Modifier.weight(1f),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(17, FontWeight.Bold),
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Fermer")
                }
            }
            // Capping the height at 640dp gives verticalScroll a bounded viewport. Content taller
            // than that scrolls inside the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 640.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // This banner shows the message that save writes on failure, at the top of the
                // scrolling area.
                error.value?.let { KrmErrorBanner(it) }

                // Pièce jointe : photo, image ou PDF de la facture.
                KrmCard(padding = 12.dp) {
                    // A new PhotoCardContent is built on each composition. Because it holds only
                    // references to the caller's states, nothing is lost by rebuilding it.
                    with(PhotoCardContent(
                        filePreview,
                        preparingPhoto,
                        fileBytes,
                        fileMime,
                        scanned,
                        scanError,
                        scanning,
                        context,
                        cameraLauncher,
                        photoPicker,
                        pdfPicker,
                        cameraFile
                    )) { Content() }
                }
                // Référence fournisseur, date et échéance.
                KrmCard(padding = 12.dp) {
                    // The content object is built from the reference and date states and then
                    // invoked with this card's scope as the receiver.
                    ReferenceAndDatesContent(referenceFournisseur, date, showDatePicker, dueDate, showDueDatePicker)(this)
                }
                KrmSectionLabel("Fournisseur", Modifier.padding(0.dp))
                val pickedSupplier = supplier.value

                // Once a supplier is chosen, the search UI is replaced by its row. The search bar
                // comes back only when that row sets supplier back to null.
                if (pickedSupplier != null) {
                    KrmCard(padding = 12.dp) {
                        SupplierRowContent(pickedSupplier, supplier)(this)
                    }
                } else {
                    // Le texte saisi sert aussi de nom du fournisseur à créer si aucun n'est choisi.
                    KrmSearchBar(
                        query = supplierQuery.value,
                        onQueryChange = {
                            supplierQuery.value = it
                            newSupplierName.value = it
                        },
                        placeholder = "Nom du fournisseur…",
                    )

                    // The progress bar reflects searchingSupplier, which is set outside this
                    // class.
                    if (searchingSupplier.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = primary)
                    }

                    // Search hits take priority. The "will be created" hint appears only when
                    // there are no hits and the query is non-blank, and it shows the trimmed
                    // query, matching what save sends as the new supplier name.
                    if (supplierHits.value.isNotEmpty()) {
                        KrmCard(padding = 0.dp) {
                            SupplierHitRows(supplierHits, supplier, newSupplierName)
                        }
                    } else if (supplierQuery.value.isNotBlank()) {
                        // Aucun résultat : le fournisseur saisi sera créé.
                        Text(
                            text = "Aucun fournisseur existant — sera créé : « ${supplierQuery.value.trim()} ».",
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.captionFont,
                        )
                    }
                }

                // Montant HT et taux de TVA.
                KrmCard(padding = 12.dp) {
                    // The VAT section edits totalHtText and taxRate. servedVat and taxRates supply
                    // the choices.
                    BuyingInvoiceVatSection(totalHtText, taxRates, taxRate, servedVat)
                }

                KrmCard(padding = 12.dp) {
                    // The payment card writes paymentMethod, iban and bic, which save trims and
                    // omits when blank.
                    PaymentCardContent(paymentMethod, iban, bic)
                }

                // validationMessage and canSave are both computed by the caller. This line only
                // displays the message just above the button it explains.
                validationMessage?.let { msg ->
                    Text(text = msg, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }

                // The button is enabled by canSave alone, while loading follows saving. The amount
                // passed to save is the parsed value given to this instance, not the raw
                // totalHtText.
                KrmPrimaryButton(
                    text = if (saving.value) "Création…" else "Créer la facture",
                    icon = Icons.Filled.NoteAdd,
                    loading = saving.value,
                    enabled = canSave,
                    onClick = {
                        save(
                            repo,
                            canSave,
                            scope,
                            onCreated,
                            store,
                            saving,
                            error,
                            amount,
                            referenceFournisseur,
                            date,
                            dueDate,
                            taxRate,
                            supplier,
                            newSupplierName,
                            paymentMethod,
                            iban,
                            bic,
                            fileBytes,
                            fileMime,
                            fileName
                        )
                    },
                )
                // The spacer adds fixed space below the button at the end of the scrolling area.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
