/*
 * Shows the list of expense notes and a full-screen form for creating one. ExpensesListScreen
 * keeps its own copy of the rows so that a bulk delete removes them at once, and it opens
 * ExpenseNewSheet from a toolbar button when creation is allowed. The sheet loads a header schema
 * and a line schema, then collects a title, customer, project, note and receipt photos. On submit
 * it checks the values against the header schema, creates the header only once, and uploads each
 * pending photo as a separate request. The created note goes back through onCreated, and
 * ExpenseRow draws each list entry.
 */
package com.renmefen.mobile.ui.expenses

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.ged.jpegForUpload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the list from state, with a create button gated by canCreate and a bulk delete that also
 * removes the deleted rows from the local list once its confirmation callback runs.
 */
@Composable
fun ExpensesListScreen(
    state: ExpensesUiState,
    canCreate: Boolean,
    onOpen: (ExpenseSummary) -> Unit,
    onCreated: (ExpenseDetail) -> Unit,
) {
    // Local copy of the rows, so a bulk delete can drop rows without waiting for a reload; the
    // effect below overwrites it whenever state.items changes, which replaces any local removals
    // with the new list.
    var items by remember { mutableStateOf(state.items) }
    // Keyed on state.items, so it runs again only when that value changes.
    LaunchedEffect(state.items) { items = state.items }
    var showSheet by remember { mutableStateOf(false) }
    // While items is null the count falls back to state.totalCount; once rows exist it follows the
    // local list, so deleting 3 of 20 shown rows displays 17.
    val viewCount = items?.size ?: state.totalCount

    // Without canCreate, the toolbar button stays visible but disabled, while the toolbar passed
    // through items(...) leaves the button out entirely. A row tap opens the expense only when sel
    // is false. Bulk delete passes the ids and their count to onBulkDeleteConfirm, and its
    // callback filters those ids out of the local list.
    EntityListScreen(
        title = "Notes de frais",
        icon = Icons.Outlined.AccountBalanceWallet,
        viewCount = viewCount,
        items = items,
        error = state.error,
        emptyLabel = "Aucune note de frais",
        noFilters = state.filters.all.isEmpty(),
        onRetry = state.onRefresh,
        toolbar = {
            Button(
                onClick = { showSheet = true }, enabled = canCreate,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.Primary),
                contentPadding = PaddingValues(horizontal = 14.dp),
                modifier = Modifier.heightIn(min = 44.dp),
            ) {
                Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp)); Text("Nouvelle note", fontSize = 14.sp)
            }
        },
        items(
            toolbar = {
                if (canCreate) Button(
                    onClick = { showSheet = true },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.Primary),
                ) { Icon(Icons.Filled.Add, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Nouvelle note", fontSize = 14.sp) }
            },
            errorCard = { ErrorCard(state.error, state.onRefresh) },
            row = { e, sel -> ExpenseRow(e) { if (!sel) onOpen(e) } },
        ),
        bulk = BulkActions(
            onDelete = { ids -> state.onBulkDeleteConfirm(ids, ids.size) { items = snapshotList(items).filterNot { it.id in ids } } },
        ),
    )

    // Both flags are checked, so the sheet also disappears if canCreate turns false while it is
    // open; a successful creation hides it before calling onCreated.
    if (showSheet && canCreate) {
        ExpenseNewSheet(onDismiss = { showSheet = false }, onCreated = { showSheet = false; onCreated(it) })
    }
}

/**
 * Only the "Statut" and "Échéance" keys become tags, each value written as key:value and joined by
 * commas, so Statut with values A and B gives "Statut:A,Statut:B"; a missing "Note" or "Projet"
 * entry becomes empty and a missing date bound stays null.
 */
private fun expenseQueryFromFilters(filters: ActiveFilters, page: Int, pageSize: Int): ExpenseQuery {
    val tags = filters.all.filterKeys { it == "Statut" || it == "Échéance" }
        .flatMap { (k, v) -> v.map { "$k:$it" } }.joinToString(",")
    // A null sort stays null, and any label other than the three listed falls back to "date:asc".
    val sort = filters.sort?.let { s ->
        when (s) { "Montant croissant" -> "import:asc"; "Montant décroissant" -> "import:desc"; "Plus récent" -> "date:desc"; else -> "date:asc" }
    }
    val desc = filters.all["Note"].orEmpty(); val aff = filters.all["Projet"].orEmpty()
    val dS = filters.dateRange["Du"]; val dUi = filters.dateRange["Au"]
    return ExpenseQuery(
        page = page, limit = pageSize, desc = desc, aff = aff,
        dS = dS, dUi = dUi,
        sort = sort, tags = tags,
    )
}

/**
 * Création d'une note de frais : formulaire plein écran. Un seul bouton envoie l'en-tête
 * (POST de la note), puis les photos de justificatifs une par une.
 */
@Composable
private fun ExpenseNewSheet(onDismiss: () -> Unit, onCreated: (ExpenseDetail) -> Unit) {
    // Scope tied to the sheet's composition: the photo preparation and submit coroutines started
    // from it are cancelled when the sheet leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Both schemas stay null until the effect below fetches them; while the header schema is null
    // a loading hint is shown and fields are passed schemaReady = false.
    var schema by remember { mutableStateOf<ServerFormSchema?>(null) }
    var lineSchema by remember { mutableStateOf<ServerFormSchema?>(null) }
    // On mémorise la note créée (et le détail serveur) : (a) l'en‑tête n'est créé qu'une fois
    // (ajouter une photo après la création ne re‑crée pas la note) ; (b) « Enregistrer et Fermer »
    // renvoie le détail créé (donc rafraîchir la liste). (Alimenté après le POST header réussi.)
    var createdNote by remember { mutableStateOf<ExpenseDetail?>(null) }
    // Set together with createdNote after the header POST; finish prefers it over createdNote.
    var lastDetail by remember { mutableStateOf<ExpenseDetail?>(null) }
    // Ferme la feuille en renvoyant la note créée s'il y en a une, sinon simple fermeture.
    val finish = {
        val n = lastDetail ?: createdNote
        if (n != null) onCreated(n) else onDismiss()
    }
    // Keyed on Unit, so the schemas are fetched once each time the sheet enters composition.
    LaunchedEffect(Unit) { schema = ServerSchemaCache.expenseHeaderSchema(); lineSchema = ServerSchemaCache.expenseLineSchema() }

    // Projets proposés ; par défaut, uniquement « aucun projet ».
    var projects by remember { mutableStateOf<List<Pair<Long, String>>>(listOf(0L to "— Aucun projet —")) }
    // Statuts : repli statique.
    var statuses by remember { mutableStateOf(ReferenceStatuses.expense) }
    // Null until the user confirms a date in the picker.
    var expenseDate by remember { mutableStateOf<java.time.LocalDate?>(null) }
    var datePicker by remember { mutableStateOf(false) }
    val df = remember { java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", java.util.Locale.FRENCH) }
    val dateText = expenseDate?.format(df) ?: "— choisir une date —"
    if (datePicker) {
        // The picker works in UTC milliseconds, so the LocalDate goes in at UTC midnight and comes
        // back through the UTC zone; converting with the device zone in only one direction could
        // shift the date by a day.
        val ps = androidx.compose.material3.rememberDatePickerState(initialSelectedDateMillis = expenseDate?.atStartOfDay(java.time.ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        androidx.compose.material3.DatePickerDialog(
            onDismissRequest = { datePicker = false },
            confirmButton = { androidx.compose.material3.TextButton(onClick = { ps.selectedDateMillis?.let { expenseDate = java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).toLocalDate() }; datePicker = false }) { Text("OK") } },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { datePicker = false }) { Text("Annuler") } },
        ) { androidx.compose.material3.DatePicker(state = ps, colors = com.renmefen.mobile.ui.forms.pickerColors) }
    }

    var title by remember { mutableStateOf("") }
    var titleTouched by remember { mutableStateOf(false) }
    // Recomputed from the current title, schema and touched flag; required drives the label mark
    // and message drives the error state.
    val titleErr = rememberFieldError(title, schema, "title", titleTouched)
    var notes by remember { mutableStateOf("") }
    var affaire by remember { mutableStateOf(0L to "— Aucun projet —") }
    // An id of 0 means nothing has been chosen; canSubmit and the chooser's selected flag test
    // first > 0.
    var customer by remember { mutableStateOf(0L to "— à sélectionner —") }
    var saving by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var fieldErrs by remember { mutableStateOf(FormFieldErrors()) }
    var customersLoading by remember { mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Requires a non-blank title, a customer with a positive id or a label accepted by exists(), a
    // project label accepted by exists(), and no save in progress.
    val canSubmit = title.isNotBlank() && (customer.first > 0L || customer.second.exists()) && affaire.second.exists() && !saving

    // Sélecteur de client (tiers) de l'en-tête.
    val customerChooser =
        @Composable { onPick: (Pair<Long, String>) -> Unit, onDismiss: () -> Unit, excluded: Set<Long> ->
            CustomerPicker(loadCustomers = { page -> CrmApi(context).loadCustomersPicker(page) }, excluded = excluded, onPick = onPick, onDismiss = onDismiss)
        }
    // Photos : accumulées, toutes envoyées à la création.
    data class PendingReceipt(val raw: ByteArray, val preview: Bitmap)
    // Photos waiting for upload, held in a snapshot list so that adding or removing one
    // recomposes; it uses remember, not rememberSaveable, so it is lost if the activity is
    // recreated.
    val pending = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateListOf<PendingReceipt>() }
    // True while a photo is being reduced and decoded.
    var preparingPhoto by remember { mutableStateOf(false) }

    // Réduit la photo en JPEG, vérifie la taille maximale autorisée puis ajoute l'aperçu.
    fun addPhoto(raw: ByteArray?) {
        // A null input (failed read) or an empty one is dropped without any message.
        if (raw == null || raw.isEmpty()) return
        scope.launch {
            preparingPhoto = true
            error = null
            try {
                val reduced = jpegForUpload(raw)
                // The limit applies to the reduced JPEG, not the original: with a limit of 2048 KB
                // the threshold is 2,097,152 bytes.
                if (reduced.size > ExpenseLineForm.receiptMaxKb(lineSchema) * 1024L) {
                    error = "Justificatif trop lourd (" + ExpenseLineForm.receiptMaxLabel(lineSchema) + " maximum)."
                    // return@launch skips the reset at the end of the block, so the flag is
                    // cleared here.
                    preparingPhoto = false
                    return@launch
                }
                // Decoding runs on Dispatchers.Default, off the main thread.
                val preview = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(reduced, 0, reduced.size) }
                pending.add(PendingReceipt(reduced, preview))
            } catch (e: Exception) {
                // Any exception from reduction or decoding becomes a message to the user, and the
                // photo is not added.
                error = "Photo illisible : " + (e.message ?: "format non pris en charge")
            }
            // Reached after success or after a caught exception, so the flag does not stay set.
            preparingPhoto = false
        }
    }

    // Lets the user pick several images at once; an empty result, such as a cancelled picker, does
    // nothing.
    val galleryPicker = rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) {
            scope.launch {
                // Each image is read on Dispatchers.IO; a read error becomes null through
                // runCatching and addPhoto then ignores it, so one bad image doesn't stop the
                // others.
                for (uri in uris) {
                    val raw = withContext(Dispatchers.IO) {
                        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    }
                    addPhoto(raw)
                }
            }
        }
    }
    // rememberSaveable keeps the path if the activity is recreated while the camera app is in
    // front, so the result callback can still find the file.
    var cameraFile by rememberSaveable { mutableStateOf<File?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(androidx.activity.result.contract.ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile
        // On success the bytes are read on IO and the temporary file is deleted whether or not the
        // read worked; on cancel or failure the file is deleted at once.
        if (ok && f != null) {
            scope.launch {
                val raw = withContext(Dispatchers.IO) {
                    runCatching { f.readBytes() }.getOrNull().also { f.delete() }
                }
                addPhoto(raw)
            }
        } else f?.delete()
    }
    // cameraFile must be set before launching, because the result callback reads it to find the
    // picture.
    fun launchCamera() {
        // Fichier temporaire dans le cache, partagé avec l'appareil photo via le FileProvider.
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        // createTempFile gives each shot a unique name inside cache/camera.
        val f = File.createTempFile("note_frais_", ".jpg", dir)
        cameraFile = f
        // getUriForFile throws unless Brand.FILE_AUTHORITY names a FileProvider configured to
        // share this cache directory.
        val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, f)
        cameraLauncher.launch(uri)
    }

    // usePlatformDefaultWidth = false lets the Surface fill the screen; a back press or outside
    // dismissal calls onDismiss, while the close button goes through finish.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) { // plein écran
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while saving, so the sheet cannot be closed during the header or
                    // photo requests.
                    IconButton(onClick = finish, enabled = !saving) { Icon(Icons.Filled.Close, "Fermer") }
                    Text("Nouvelle note de frais", color = Brand.Navy, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                HorizontalDivider(color = Brand.Line)

                // Only this column scrolls; the action bar below stays fixed at the bottom.
                Column(Modifier.weight(1f).verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // ── En-tête ───────────────────────────────────────────────
                    com.renmefen.mobile.ui.forms.SectionCard(icon = Icons.Outlined.Receipt, title = "EN-TÊTE (création)") {
                        OneLineStamped(totalCount = 1, activeCount = 0, entity = "Note de frais")
                        progressHint(saving, progress)
                        if (schema == null) ContentLoading("Chargement du formulaire…")
                        // Editing marks the title as touched; the displayed error comes from
                        // fieldErrs and the read-only flag from the schema.
                        GatedFormField(input = nameInput(title), defValue = "", err = stateOf(fieldErrs, "title"), schemaReady = schema != null, divider = false) { mod -> OutlinedTextField(title, { title = it; titleTouched = true }, modifier = mod, enabled = !saving, readOnly = readOnlyOf(schema, "title"), label = { fieldLabel("Titre", titleErr.required) }, isError = titleErr.message != null, supportingText = titleErr.supportingComposable(), singleLine = true, shape = RoundedCornerShape(10.dp), colors = com.renmefen.mobile.ui.forms.fieldColors) }
                        // Picking a customer clears any pending fk_customer error before storing
                        // the choice; the empty set means no customer is excluded from the picker.
                        Spacer(Modifier.height(10.dp)); FormChooser(stateOf(fieldErrs, "fk_customer"), customer.second, customer.first > 0L, customerLine(customersLoading), schemaReady = schema != null, requiredMark = true, updateErr = { dismissFieldErr(fieldErrs) { fieldErrs = it }("fk_customer") }) { onDismiss -> customerChooser({ dismissFieldErr(fieldErrs) { fieldErrs = it }("fk_customer"); customer = it }, onDismiss, emptySet()) }
                        // Same pattern for the project, chosen from projects.
                        Spacer(Modifier.height(10.dp)); LineChooser(stateOf(fieldErrs, "fk_project"), affaire.second) { onDismiss -> PICKER(items = projects, title = "Projet (affaire)", onPick = { dismissFieldErr(fieldErrs) { fieldErrs = it }("fk_project"); affaire = it }, onDismiss = onDismiss) }
                        Spacer(Modifier.height(10.dp)); statusChooser(statuses, fieldErrs, updateErr = { dismissFieldErr(fieldErrs) { fieldErrs = it }("fk_statut") })
                        Spacer(Modifier.height(10.dp))
                        // Given no questions and callbacks that do nothing, so it collects no
                        // answers for this header.
                        com.renmefen.mobile.ui.forms.RequiredAnswersFooter(requiredQuestions = emptyList(), hideByRule = { _: ExpenseRequiredQuestion -> false }, answers = emptyMap(), onToggle = { _: ExpenseRequiredQuestion, _: Boolean -> }, onDateChange = { _: ExpenseRequiredQuestion, _: String -> })
                        Spacer(Modifier.height(10.dp)); expenseNoteField(notes, saving) { notes = it }
                    }

                }

                // Barre d'actions ancrée bas.
                Column(Modifier.fillMaxWidth().background(Brand.ScreenBg).padding(horizontal = 14.dp, vertical = 10.dp)) {
                    // The flags are set before the coroutine starts, so canSubmit turns false at
                    // once and a second tap cannot start another submission.
                    Button(onClick = {
                        saving = true; progress = "Envoi…"; error = null; fieldErrs = FormFieldErrors()
                        scope.launch {
                            val user = (context.applicationContext as com.renmefen.mobile.KrmApp).container.authRepository.currentUser()
                            // Checks the values against the header schema on the device; ids are
                            // sent as strings, so a project that was never chosen is sent as "0",
                            // and date_end is always empty.
                            val hdrErrs = com.renmefen.mobile.ui.forms.collectFormErrors(schema, user?.isAdmin == true, mapOf("title" to title, "fk_customer" to customer.first.toString(), "fk_project" to affaire.first.toString(), "date_end" to "", "note" to notes))
                            // Stops before any network call and shows the errors on their fields.
                            if (hdrErrs.isNotEmpty()) { fieldErrs = hdrErrs; saving = false; progress = ""; return@launch }
                            // a) L'en-tête n'est créé qu'une fois (un nouveau clic = uniquement les photos).
                            if (createdNote == null) {
                                // The title is trimmed and a blank note becomes null.
                                val det = ExpenseHttp(context).create(title = title.trim(), customerId = customer.first, projectId = affaire.first, dateStart = null, dateEnd = null, note = notes.trim().ifBlank { null })
                                // Nothing is stored on failure, so the next tap tries to create
                                // the header again.
                                if (det == null) { error = ExpenseHttp(context).lastError("Création impossible."); saving = false; progress = ""; return@launch }
                                createdNote = det; lastDetail = det
                            }
                            // Non-null here: it was set just above or by an earlier tap.
                            val det = createdNote!!
                            // b) Puis les photos, une par une (multipart).
                            events.FestaFeedback.attemptAction()
                            var doneP = 0; var lastErr: String? = null; val sent = mutableListOf<PendingReceipt>()
                            // Each photo is written to a uniquely named temporary file for the
                            // multipart upload and deleted in finally, even if the upload throws;
                            // successes are collected for removal, and for failures only the
                            // latest error message is kept.
                            pending.forEach { p ->
                                val file = File(context.cacheDir, "note_photo_${java.util.UUID.randomUUID()}.jpg")
                                file.writeBytes(p.raw)
                                val ok = try { ExpenseHttp(context).uploadReceipt(det.id, file) } finally { file.delete() }
                                if (ok.isOk) { doneP++; sent.add(p) } else lastErr = ExpenseHttp(context).lastError()
                            }
                            saving = false; progress = ""
                            // Sent photos leave the pending list; failed ones stay. The sheet
                            // closes with the created note once nothing is left pending, which
                            // includes the case of no photos at all.
                            pending.removeAll(sent)
                            if (pending.isEmpty()) {
                                // Idempotence : une 2ᵉ pièce envoyée après échec ne ré-uploade pas déjà ce qui est passé.
                                error = null
                                finish()
                            } else {
                                // Example: with three pending photos of which two succeed, one
                                // stays listed with this message, and the next tap skips header
                                // creation and sends only that photo.
                                error = "Note créée, mais photos non envoyées : " + (lastErr ?: "erreur")
                            }
                        }
                    }, enabled = canSubmit, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Brand.Primary)) {
                        Icon(Icons.Outlined.CloudUpload, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Enregistrer et Fermer")
                    }
                }
            }
        }
    }
}

/**
 * The title falls back to "Note de frais" when project is blank; meta joins the date, author and
 * amount with " · " and skips blank parts, so a blank author and the amount "45,00 €" give the
 * date label followed by " · 45,00 €"; a blank type gives no status.
 */
@Composable
private fun ExpenseRow(item: ExpenseSummary, onClick: () -> Unit) =
    EntityRow(
        leadingText = item.ref,
        code = null,
        title = item.project.ifBlank { "Note de frais" },
        meta = item.dateLabel
            + (if (item.author.isBlank()) "" else " · ${item.author}")
            + if (item.amountLabel.isBlank()) "" else " · ${item.amountLabel}",
        status = item.type?.takeIf { it.isNotBlank() },
        onClick = onClick,
    )
