package com.renmefen.mobile.ui.expenses

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Feuille « Nouvelle note de frais » : titre/notes pilotés par le schéma serveur
 *  (ServerFormSchemaStore), rattachements affaire/client, création en brouillon. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseNewSheet(onDismiss: () -> Unit, onCreated: (ExpenseDetail) -> Unit) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // No session means no repository; it is rebuilt whenever the session changes.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }
    val schema = remember {
        // The cached schema is shown at once, and the effect below may replace it with a fresh
        // copy.
        androidx.compose.runtime.mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_report", "create"))
    }
    androidx.compose.runtime.LaunchedEffect(store.session) {
        store.session?.let { s ->
            val cap = store.hasCapability("forms.schema.expense_report")
            // A failed or empty load keeps the cached schema, so an offline start still shows the
            // last known form.
            schema.value = ServerFormSchemaStore.load(s, "expense_report", "create", cap) ?: schema.value
        }
    }
    val sc = schema.value
    val lineSchema = remember {
        androidx.compose.runtime.mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_line", "create"))
    }
    androidx.compose.runtime.LaunchedEffect(store.session) {
        store.session?.let { s ->
            if (lineSchema.value == null) {
                val cap = store.hasCapability("forms.schema.expense_line")
                lineSchema.value = ServerFormSchemaStore.load(s, "expense_line", "create", cap)
            }
        }
    }

    var title by remember { androidx.compose.runtime.mutableStateOf(ExpenseReportForm.initialTitle(sc, java.time.LocalDate.now())) }
    var titleTouched by remember { androidx.compose.runtime.mutableStateOf(false) }
    // The title is re-derived from the schema and today's date whenever the schema arrives or
    // changes. After the first keystroke titleTouched stops this from overwriting the user's text.
    androidx.compose.runtime.LaunchedEffect(sc?.version, sc) {
        if (sc != null && !titleTouched) title = ExpenseReportForm.initialTitle(sc, java.time.LocalDate.now())
    }
    var notes by remember { androidx.compose.runtime.mutableStateOf("") }
    var affaire by remember { androidx.compose.runtime.mutableStateOf<Pair<Long, String>?>(null) }
    var customer by remember { androidx.compose.runtime.mutableStateOf<Pair<Long, String>?>(null) }
    var saving by remember { androidx.compose.runtime.mutableStateOf(false) }
    // Progression après création, affichée sous le formulaire ; la feuille reste ouverte.
    // Une fois la note créée, « Créer » devient « Ajouter les tickets » ; le header ferme.
    var progress by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var error by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var fieldErrs by remember { androidx.compose.runtime.mutableStateOf(FormFieldErrors()) }
    // Rebuilt on every recomposition. The keys are the field names used for validation and error
    // lookup.
    val watchedNew = mapOf(
        "title" to title,
        "notes" to notes,
        "affaire_id" to affaire?.first,
        "customer_id" to customer?.first,
    )
    // Tickets en attente d'envoi, rejoués après la création.
    val pendingReceipts = remember { androidx.compose.runtime.mutableStateListOf<PendingReceipt>() }
    // La note créée (détail complet).
    var createdExpense by remember { androidx.compose.runtime.mutableStateOf<ExpenseDetail?>(null) }
    // Dernier ExpenseDetail connu, gardé pour pouvoir livrer la note à la fermeture.
    var lastDetail by remember { androidx.compose.runtime.mutableStateOf<ExpenseDetail?>(null) }
    // Once a note exists, closing passes it to onCreated instead of onDismiss, so the caller is
    // not left without it.
    val doClose = {
        // Une note déjà créée est livrée à la fermeture ; sinon la feuille est simplement fermée.
        (lastDetail ?: createdExpense)?.let { onCreated(it) } ?: onDismiss()
    }
    // Fichier privé cible de la prise de vue caméra ; effacé après résultat.
    val cameraFile = remember { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }
    // Photo en cours de préparation (lecture + compression) : le bouton affiche une progression.
    val preparingPhoto = remember { androidx.compose.runtime.mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        // Compression hors du thread UI, avec un seul message de retour pour la sélection.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        preparingPhoto.value = true
        scope.launch {
            var kept = 0
            var rejected = 0
            try {
                // The selection is trimmed to the remaining capacity: with 3 pending and a cap of
                // 5, only the first 2 picked items are read and the rest are ignored.
                for (u in uris.take(ReceiptIntent.MAX_FILES - pendingReceipts.size)) {
                    // An unknown type gives an empty MIME string, which is passed on to
                    // preparation as is.
                    val mime = context.contentResolver.getType(u)?.lowercase().orEmpty()
                    val pr = withContext(Dispatchers.IO) {
                        PhotoPrep.preparePending(context, u, mime, fromCamera = false)
                    }
                    if (pr != null) {
                        pendingReceipts.add(pr)
                        kept++
                    } else rejected++
                }
            } finally {
                // The preparing flag is cleared even if preparation throws, so the create button
                // is not left disabled.
                preparingPhoto.value = false
            }
            // A single message summarises the whole selection from the kept and rejected counts,
            // replacing any earlier banner.
            error = ReceiptPrep.multiPickFeedbackMessage(kept, rejected)
        }
    }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        // Le fichier privé n'est libéré qu'après l'ajout ou l'échec.
        val file = cameraFile.value
        // Capacity is checked again here because a gallery pick may have filled the list while the
        // camera was open.
        if (taken && file != null && pendingReceipts.size < ReceiptIntent.MAX_FILES) {
            preparingPhoto.value = true
            scope.launch {
                try {
                    val pr = withContext(Dispatchers.IO) {
                        // This must use the same authority as the URI handed to the camera in
                        // onTakePhoto.
                        val u = androidx.core.content.FileProvider.getUriForFile(
                            context, "${context.packageName}.fileprovider", file,
                        )
                        PhotoPrep.preparePending(context, u, "image/jpeg", fromCamera = true)
                    }
                    if (pr != null) pendingReceipts.add(pr)
                    else error = "Image illisible, indisponible ou plus de 1.5 Go."
                } catch (_: Exception) {
                    error = "Ajout du ticket impossible."
                } finally {
                    // Every path resets cameraFile, so a later result never reuses a previous
                    // capture.
                    cameraFile.value = null
                    preparingPhoto.value = false
                }
            }
        } else {
            cameraFile.value = null
        }
    }
    // Creation is blocked while a photo is being prepared, so the snapshot taken in save()
    // includes it.
    val canCreate = !saving && !preparingPhoto.value &&
        ExpenseReportForm.canSubmit(sc)

    // Création de la note en brouillon avec les tickets en attente.
    fun save() {
        if (canCreate) {
            val cur = repo
            // Without a session (no repository) or with a validation error on the watched fields,
            // the click does nothing.
            if (cur != null && !ExpenseReportForm.firstError(watchedNew, sc).hasErrors) {
                saving = true
                error = null
                progress = null
                scope.launch {
                    // A copy is taken so that receipts added during the save are not sent or
                    // purged with this note.
                    val snapshot = pendingReceipts.toList()
                    // Le payload est bâti puis mis en file.
                    cur.createPayloads(
                        sc = sc,
                        title = title,
                        notes = notes,
                        customerId = customer?.first,
                        affaireId = affaire?.first,
                        items = emptyList(),
                        receipts = snapshot,
                    ).fold(
                        ok = { payload ->
                            val result = cur.enqueue(payload)
                            // Vidage local optimiste : le serveur est la source de vérité
                            // (clientEnvelopeId joue le rôle de clé d'idempotence).
                            if (snapshot.isNotEmpty()) {
                                // The purge is keyed by the envelope id and runs only when
                                // receipts were attached.
                                cur.purgePendingReceipts(payload.clientEnvelopeId)
                            }
                            saving = false
                            result.fold(
                                ok = { detail ->
                                    createdExpense = detail
                                    progress = "Note créée${if (snapshot.isEmpty()) "" else " et envoyée au serveur"} ✓"
                                    delay(850)
                                    onCreated(detail)
                                },
                                err = { msg ->
                                    // Réseau KO (mode avion) : la note est mise en file, elle se
                                    // synchronisera d'elle-même au retour du réseau.
                                    progress = msg
                                    delay(1100)
                                    onCreated(
                                        ExpenseDetail(
                                            id = 0L,
                                            reference = "",
                                            status = "draft",
                                            title = title,
                                            totalAmountCents = 0L,
                                            items = emptyList(),
                                            documents = emptyList(),
                                            canEdit = true,
                                            canDelete = true,
                                            generatedPdf = null,
                                        ),
                                    )
                                },
                            )
                        },
                        err = { msg ->
                            saving = false
                            // Préparation des annexes échouée : la note n'est pas créée sans
                            // justificatif, la feuille reste ouverte et les tickets sont conservés.
                            error = msg
                        },
                    )
                }
            }
        }
    }

    // Swipe-down and scrim taps go through doClose as well, with the same handover rule as the
    // close button.
    KrmModalBottomSheet(onDismiss = doClose, sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true), scrimColor = com.renmefen.mobile.ui.theme.KrmTheme.pageBackground) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = com.renmefen.mobile.ui.theme.KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Nouvelle note de frais", Modifier.weight(1f), color = com.renmefen.mobile.ui.theme.KrmTheme.Gray.g900, style = com.renmefen.mobile.ui.theme.KrmTheme.font(17, FontWeight.Bold))
                // Filet de sécurité : même une fois créée, on peut toujours fermer la feuille.
                IconButton(onClick = doClose) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
            }
            // The height cap makes long content scroll inside the sheet while the header row stays
            // visible.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(com.renmefen.mobile.ui.theme.KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(com.renmefen.mobile.ui.theme.KrmTheme.spacing),
            ) {
            error?.let { KrmErrorBanner(it) }

            // Tickets : zone intégrée au formulaire (devant le titre), stockés localement
            // jusqu'à la création de la note, puis envoyés comme annexes.
            KrmCard(padding = 12.dp, content = {
                ReceiptPickerRow(
                    pending = pendingReceipts,
                    canAdd = pendingReceipts.size < ReceiptIntent.MAX_FILES,
                    preparingPhoto = preparingPhoto.value,
                    createdDetail = null,
                    onPickFiles = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                    onTakePhoto = {
                        // Fichier privé de la caméra, exposé via le FileProvider de l'app.
                        val file = File.createTempFile("receipt_", ".jpg", context.cacheDir)
                        cameraFile.value = file
                        takePhoto.launch(androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    },
                    onCreatedFile = { },
                )
            })

            // Input is clipped with the schema's rules before it is stored, and any edit marks the
            // title as user-owned.
            KrmTextField(ExpenseReportForm.titleLabel(sc), title,
                { title = ExpenseReportForm.clip(sc, "title", title, it); titleTouched = true },
                placeholder = "Ex. Déplacement client septembre", capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next, enabled = ExpenseReportForm.editable(sc, "title"))
            FieldErrorText(fieldErrs.message("title", watchedNew))
            KrmTextField(ExpenseReportForm.notesLabel(sc), notes,
                { notes = ExpenseReportForm.clip(sc, "notes", notes, it) },
                placeholder = "Contexte, commentaire…", capitalization = KeyboardCapitalization.Sentences, singleLine = false, maxLines = 3, enabled = ExpenseReportForm.editable(sc, "notes"))
            FieldErrorText(fieldErrs.message("notes", watchedNew))

            // Rattachements affaire/client.
            ExpenseLinkFields(
                sc = sc,
                affaire = affaire,
                customer = customer,
                onAffaire = { affaire = it },
                onCustomer = { customer = it },
                errorOf = { fieldErrs.message(it, watchedNew) },
            )

            // This warning uses the same condition that disables the create button.
            if (!ExpenseReportForm.canSubmit(sc)) Text("Votre compte ne permet pas de créer une note de frais.", color = com.renmefen.mobile.ui.theme.KrmTheme.warning, style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont)

            // Le statut guide l'étape : progression après création, sinon rappel du brouillon.
            Text(
                progress ?: "La note est créée en brouillon : ajoutez/corrigez ses lignes de frais, puis soumettez-la.",
                color = if (progress != null) krmPrimary else com.renmefen.mobile.ui.theme.KrmTheme.Gray.g500,
                style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont,
            )
            KrmPrimaryButton(
                text = when {
                    saving -> "Création…"
                    // After creation the label changes, but the click still runs save() under the
                    // same canCreate condition.
                    createdExpense != null -> "Ajouter les tickets"
                    else -> "Créer la note"
                },
                icon = Icons.Filled.Add,
                loading = saving,
                enabled = canCreate,
                onClick = { save() },
            )
            Spacer(Modifier.height(16.dp))
        }
        }
    }
}
