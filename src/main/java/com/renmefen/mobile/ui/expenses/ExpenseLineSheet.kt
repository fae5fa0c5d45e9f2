/*
 * Shows a bottom sheet for adding one expense line to a note, then sends the filled form to the
 * server. Categories, the per-power mileage rate table and a server form schema load on entry. The
 * schema drives labels, editability, validation and the request body through ExpenseLineForm. A
 * receipt photo, from the gallery or the camera, is shrunk, previewed and sent to the server for
 * reading, and each value read back overwrites the matching field. Every input lives in remembered
 * Compose state. Each recomposition recomputes validation, the mileage amount and `canSave` from
 * that state, and `save()` posts from that same state.
 */
package com.renmefen.mobile.ui.expenses

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.ged.jpegForUpload
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats the chosen line date in French as weekday name, day number, month name and four-digit
 * year. It is internal, so other screens in this module can share it.
 */
internal val lineDateFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)

/** Puissances proposées tant que le barème kilométrique est vide. */
private val DEFAULT_CV = listOf("3", "4", "5", "6", "7")

/**
 * Formulaire d'ajout d'une ligne de frais à la note [noteId]. Une photo de
 * justificatif (galerie ou appareil photo) est réduite avant envoi puis lue par
 * le serveur pour pré-remplir date, description, montant et TVA ; une catégorie
 * kilométrique calcule l'indemnité à partir du barème. `onAdded` reçoit la note
 * renvoyée après l'ajout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseLineSheet(
    noteId: Long,
    onDismiss: () -> Unit,
    onAdded: (ExpenseDetail) -> Unit,
    /** La note concernée : ses rattachements sont rappelés en résumé. */
    note: ExpenseDetail? = null,
) {
    // The auth store supplies the session, capability checks and the conversion of exceptions into
    // user-facing error text.
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes and null when there is none. In that case `save()`
    // returns at once and receipt scanning is skipped.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }

    // Starts from the cached schema so the first frame already has labels and rules, before any
    // network round trip.
    val schema = remember {
        mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_line", "create"))
    }
    // Refreshes the schema from the server for the current session. A null result keeps whatever
    // schema is already held.
    LaunchedEffect(store.session) {
        store.session?.let { session ->
            ServerFormSchemaStore.load(
                session,
                "expense_line",
                "create",
                store.hasCapability("forms.schema.expense_line"),
            )?.let { schema.value = it }
        }
    }
    // Snapshot read on each recomposition. Every ExpenseLineForm call below receives this same
    // value.
    val formSchema = schema.value

    // Catégories + barème kilométrique.
    val categories = remember { mutableStateOf<List<ExpenseCategory>>(emptyList()) }
    // Maps a vehicle power key, as a string such as "5", to a per-kilometre rate.
    val bareme = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    // Stays true until the category request ends, whether it succeeds or fails.
    val loadingCats = remember { mutableStateOf(true) }

    // Remembered so the default date does not move while the sheet stays open.
    val today = remember { LocalDate.now() }
    val category = remember { mutableStateOf<ExpenseCategory?>(null) }
    val date = remember { mutableStateOf(today) }
    val description = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf("") }
    val vatText = remember { mutableStateOf("") }
    val distanceText = remember { mutableStateOf("") }
    // Default power. If the rate table has no "5" key, `rate` is null and no mileage amount is
    // shown until another chip is picked.
    val cv = remember { mutableStateOf("5") }
    // Holds the reduced JPEG produced in `setPhoto`, not the raw picked bytes. Its size feeds
    // validation and its bytes are what gets uploaded.
    val receipt = remember { mutableStateOf<ByteArray?>(null) }
    // Aperçu du justificatif.
    val receiptPreview = remember { mutableStateOf<Bitmap?>(null) }
    // Réduction de la photo en cours.
    val preparingPhoto = remember { mutableStateOf(false) }
    // Lecture du reçu par le serveur : en cours, puis réussie.
    val scanning = remember { mutableStateOf(false) }
    // Set only after a successful server read, and cleared whenever a new photo starts processing.
    val scanned = remember { mutableStateOf(false) }
    // Échec de la lecture (distinct de l'échec d'envoi de la ligne).
    val scanError = remember { mutableStateOf<String?>(null) }

    // While true, `canSave` is false, so a second tap cannot start a parallel request.
    val saving = remember { mutableStateOf(false) }
    // One banner shared by the category load, photo reading and saving failures. Scan failures use
    // `scanError` instead.
    val error = remember { mutableStateOf<String?>(null) }
    // Controls whether the date dialog is composed at the end of this function.
    val showDatePicker = remember { mutableStateOf(false) }

    // Rattachement de la ligne à une affaire et à un client.
    val affaire = remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Each link is an id with its display label. Only the id reaches the request body and the
    // watched values.
    val customer = remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Toggles the searchable category sheet composed after the main sheet.
    val showCategoryPicker = remember { mutableStateOf(false) }

    // Runs once per repository instance. On failure the error goes to the banner, and loading
    // still ends, so the empty-category message can appear.
    LaunchedEffect(repo) {
        val r = repo ?: return@LaunchedEffect
        try {
            val res = r.categories()
            // Null lists from the response become empty ones, so the category picker and the power
            // chips fall back cleanly.
            categories.value = res.items ?: emptyList()
            bareme.value = res.ikBareme ?: emptyMap()
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        loadingCats.value = false
    }

    // The chosen category decides, through the schema, whether the form is mileage-based and
    // whether a receipt is required.
    val sc = category.value
    val isMileage = ExpenseLineForm.isMileage(formSchema, sc)
    val requiresReceipt = ExpenseLineForm.requiresReceipt(formSchema, sc)
    // Sorts power keys by their numeric value, with non-numeric keys placed last at 99. For
    // example, keys "7", "10", "3" give 3, 7, 10, where plain string order would put 10 first. An
    // empty table falls back to DEFAULT_CV.
    val cvOptions = remember(bareme.value) {
        bareme.value.keys.sortedBy { it.toIntOrNull() ?: 99 }.ifEmpty { DEFAULT_CV }
    }

    // Indemnité kilométrique en direct : distance × taux du barème pour la puissance choisie.
    val amount = amountText.value.parseDecimal()
    // Null when the text is blank or not a number after comma and space normalisation.
    val distance = distanceText.value.parseDecimal()
    // Looks up the rate by the selected power string. A key missing from the table yields null.
    val rate = bareme.value[cv.value]
    // Preview only. For example, "24,5" km at 0.60 per km gives 14.70. `save()` sends the distance
    // and power, not this product.
    val ikAmount = if (isMileage && distance != null && rate != null) distance * rate else null

    // Built from the raw texts rather than the parsed numbers, so the schema rules see exactly
    // what was typed. The receipt is given only as its byte size, or null when none is attached.
    val input = ExpenseLineInput(
        sc?.id,
        date.value.format(DateTimeFormatter.ISO_LOCAL_DATE),
        description.value,
        amountText.value,
        vatText.value,
        distanceText.value,
        cv.value,
        receipt.value?.size?.toLong(),
    )

    // Local problems keyed by field name. The first message found blocks saving, even when no
    // field shows it yet.
    val issues = ExpenseLineForm.issues(formSchema, sc, input)
    val validationMessage = issues.values.firstOrNull()
    // Server-side field errors from the last failed save. They are reset at the start of each save
    // attempt.
    val fieldErrors = remember { mutableStateOf(FormFieldErrors()) }
    // Current field values, plus both link ids. They are passed with every server error lookup and
    // when building errors from an exception.
    val watched = ExpenseLineForm.values(input, isMileage) + mapOf(
        "affaire_id" to affaire.value?.first,
        "customer_id" to customer.value?.first,
    )
    // Saving needs no local problem, no request or photo work in progress, and a schema that
    // permits submission.
    val canSave = validationMessage == null && !saving.value && !preparingPhoto.value && !scanning.value &&
        ExpenseLineForm.canSubmit(formSchema)
    // Categories offered by the picker, filtered through the schema. The current selection is
    // passed along with them.
    val formCategories = ExpenseLineForm.categories(formSchema, categories.value, category.value)

    // Field label from the schema, with a requirement mark that depends on the chosen category, or
    // the French fallback.
    fun lbl(key: String, fallback: String): String =
        ExpenseLineForm.labelWithMark(formSchema, key, fallback, category.value)

    // Whether the schema lets the user change this field. It drives each control's `enabled` flag.
    fun ed(key: String): Boolean = ExpenseLineForm.editable(formSchema, key)

    // Erreur serveur du champ, sinon anomalie locale une fois la catégorie choisie.
    @Composable
    fun Err(key: String) {
        // A server message for the field wins. Otherwise the local issue shows only once a
        // category is chosen, so an untouched form stays free of red text.
        FieldErrorText(fieldErrors.value.message(key, watched) ?: issues[key]?.takeIf { category.value != null })
    }

    // Posts the line and hands the returned note to `onAdded`. It does not close the sheet itself.
    fun save() {
        // Without a repository or a category there is nothing to send, and the method returns
        // silently.
        val r = repo ?: return
        val cat = category.value ?: return
        // Re-checks `canSave` from this composition, since the button's `enabled` state can lag
        // behind a fast tap.
        if (!canSave) return
        scope.launch {
            saving.value = true
            error.value = null
            // Clears the previous attempt's field errors so stale messages do not stay next to
            // corrected fields.
            fieldErrors.value = FormFieldErrors()
            try {
                // Every value is sent as a string. The description is trimmed here, while the text
                // field keeps its spaces.
                val sent = mutableMapOf(
                    "category_id" to cat.id.toString(),
                    "date" to date.value.format(DateTimeFormatter.ISO_LOCAL_DATE),
                    "description" to description.value.trim(),
                )
                // Mileage lines send only distance and power, and other lines only amount and VAT.
                // Locale.US forces a dot separator with two decimals, so 24.5 becomes "24.50". A
                // null parse is sent as "0.00".
                if (isMileage) {
                    sent["distance_km"] = String.format(Locale.US, "%.2f", distance ?: 0.0)
                    sent["vehicle_power_cv"] = cv.value
                } else {
                    sent["amount"] = String.format(Locale.US, "%.2f", amount ?: 0.0)
                    // A blank or unparsable VAT rate is omitted rather than sent as zero.
                    vatText.value.parseDecimal()?.let {
                        sent["vat_rate"] = String.format(Locale.US, "%.2f", it)
                    }
                }
                // Adds the affaire and customer ids to `sent` as the schema allows.
                ExpenseLinks.addTo(sent, formSchema, affaire.value?.first, customer.value?.first)
                // The body is shaped by the schema, and the receipt bytes pass through the schema
                // before upload.
                onAdded(
                    r.addLine(
                        noteId,
                        ExpenseLineForm.body(formSchema, sent),
                        ExpenseLineForm.receiptToSend(formSchema, receipt.value),
                    ),
                )
            } catch (e: Exception) {
                // Maps the exception onto per-field errors, then picks a banner text for errors
                // outside the expense-line field keys, or the generic error text.
                fieldErrors.value = FormFieldErrors.of(e, watched)
                error.value = fieldErrors.value.banner(
                    FormFieldKeys.EXPENSE_LINE,
                    store.errorText(e),
                )
            }
            // Reached after both success and failure, so the button always comes back.
            saving.value = false
        }
    }

    // Réduit le justificatif pour l'envoi, en prépare l'aperçu hors du fil principal,
    // puis le fait lire par le serveur pour pré-remplir la ligne (corrigeable à la main).
    fun setPhoto(raw: ByteArray?) {
        // Null or empty input is ignored. An unreadable gallery stream arrives here as an empty
        // array.
        if (raw == null || raw.isEmpty()) return
        scope.launch {
            // Resets the banner and the scan state so the messages describe only the new photo.
            preparingPhoto.value = true
            error.value = null
            scanError.value = null
            scanned.value = false
            try {
                // The reduced bytes replace any earlier receipt before the preview is built, so
                // preview and upload show the same image.
                val reduced = jpegForUpload(raw)
                receipt.value = reduced
                // Decoding runs on the Default dispatcher. BitmapFactory returns null for bytes it
                // cannot decode, which simply leaves no preview.
                receiptPreview.value = withContext(Dispatchers.Default) {
                    BitmapFactory.decodeByteArray(reduced, 0, reduced.size)
                }
                // Cleared before scanning starts, so the loading text switches from preparing to
                // reading.
                preparingPhoto.value = false
                // Without a repository the reduced photo is kept but never read by the server.
                val r = repo ?: return@launch
                scanning.value = true
                try {
                    // Each value read from the receipt is optional. Only those present overwrite
                    // the fields, and the user can still edit them afterwards.
                    val d = r.scanReceipt(reduced)
                    // Expects an ISO date. A malformed value is swallowed and the current date is
                    // kept.
                    d.date?.let { runCatching { date.value = LocalDate.parse(it) } }
                    d.description?.takeIf { it.isNotBlank() }
                        ?.let { description.value = it.take(ExpenseLineForm.descriptionMax(formSchema)) }
                    // Written with a dot and two decimals. `parseDecimal` reads this form back
                    // unchanged.
                    d.amount?.let { amountText.value = String.format(Locale.US, "%.2f", it) }
                    d.tvaRate?.let { vatText.value = String.format(Locale.US, "%.2f", it) }
                    scanned.value = true
                } catch (e: Exception) {
                    // A failed read keeps the photo attached. Only the separate scan message is
                    // shown.
                    scanError.value = store.errorText(e)
                }
                scanning.value = false
            } catch (e: Exception) {
                // Catches failures from reducing or decoding the photo. Because the reduced bytes
                // are assigned only after reduction succeeds, a reduction failure leaves any
                // earlier receipt in place.
                error.value = "Photo illisible : " + (e.message ?: "format non pris en charge")
                preparingPhoto.value = false
            }
        }
    }

    // Reads the chosen image on the IO dispatcher. A null stream becomes an empty array, which
    // `setPhoto` ignores. A read failure reports only the exception class name.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: byteArrayOf()
                    }
                }.onSuccess { setPhoto(it) }
                    .onFailure { e ->
                        error.value = "Lecture de la photo impossible (" + e::class.simpleName + ")."
                    }
            }
        }
    }
    // Photo prise avec l'appareil : écrite dans un fichier temporaire, supprimé si la prise échoue.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    // On success the temp file is read, passed on, then deleted on IO whatever the read outcome
    // was. A cancelled or failed capture deletes the file at once. The File sits in saveable
    // state, so it survives activity recreation while the camera is open.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile.value
        if (ok && file != null) {
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { file.readBytes() } }
                    .onSuccess { setPhoto(it) }
                    .onFailure { e ->
                        error.value = "Capture impossible (" + e::class.simpleName + ")."
                    }
                withContext(Dispatchers.IO) { runCatching { file.delete() } }
            }
        } else if (file != null) {
            // A cancelled or failed capture leaves nothing to read, so the empty temp file is
            // removed right away.
            file.delete()
        }
    }

    // Le fichier cible, dans le cache de l'appli, est partagé avec l'appareil photo via le FileProvider.
    fun launchCamera() {
        // A dedicated cache subfolder. `mkdirs` is harmless when it already exists, and
        // `createTempFile` gives each shot a unique name.
        val dir = File(ctx.cacheDir, "camera")
        dir.mkdirs()
        val file = File.createTempFile("justificatif_", ".jpg", dir)
        cameraFile.value = file
        // The camera app receives a content URI from FileProvider under this authority, not a raw
        // file path.
        cameraLauncher.launch(FileProvider.getUriForFile(ctx, Brand.FILE_AUTHORITY, file))
    }

    // Opens fully expanded, skipping the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismiss, sheetState, KrmTheme.pageBackground) {
        // Pads for the navigation bar and the keyboard so the lower fields and the button stay
        // visible while typing.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp),
        ) {
        // Fixed header outside the scrolling area, so the close button is always reachable.
        Row(
            Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Nouvelle ligne de frais",
                Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(17, FontWeight.Bold),
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Fermer")
            }
        }
        // Only this inner column scrolls. The header above stays in place.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Any failure stored in `error` shows here, above every field.
            error.value?.let { KrmErrorBanner(it) }

            // The empty-category message shows only after loading ends, which includes a load that
            // failed.
            if (loadingCats.value) {
                KrmLoading(message = "Chargement des catégories…")
            } else if (formCategories.isEmpty()) {
                // Sans catégorie configurée, on le dit plutôt que d'afficher un formulaire vide.
                Text(
                    "Aucune catégorie de frais n'est configurée : contactez votre administrateur (RH › Notes de frais › Catégories).",
                    color = KrmTheme.danger, style = KrmTheme.captionFont,
                )
            }

            // Justificatif en tête : sa lecture pré-remplit les champs suivants.
            KrmCard(radius = 12.dp) {
                // The receipt card comes first because a successful read fills the fields below
                // it.
                Text(lbl("receipt", "Justificatif"), color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons are disabled while a photo is being prepared or read, so two
                    // photos cannot overlap.
                    OutlinedButton(
                        onClick = {
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        enabled = !preparingPhoto.value && !scanning.value && ed("receipt"),
                        modifier = Modifier.weight(1f),
                    ) { Text("Photo") }
                    OutlinedButton(
                        onClick = { launchCamera() },
                        enabled = !preparingPhoto.value && !scanning.value && ed("receipt"),
                        modifier = Modifier.weight(1f),
                    ) { Text("Prendre") }
                }
                // Height is capped so a tall receipt does not push the form off screen.
                receiptPreview.value?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = "Aperçu du justificatif",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp),
                    )
                }
                when {
                    // Preparing is checked first, and the two flags are never true together in
                    // `setPhoto`.
                    preparingPhoto.value -> KrmLoading(message = "Préparation du justificatif…")
                    scanning.value -> KrmLoading(message = "Lecture du reçu…")
                }
                scanError.value?.let {
                    Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }
                if (scanned.value) {
                    Text("Champs pré-remplis depuis le reçu : vérifiez-les.", color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                }
                // Shown as a warning as soon as such a category is chosen, independent of the
                // schema issues.
                if (requiresReceipt && receipt.value == null) {
                    Text("Le justificatif est obligatoire pour cette catégorie.", color = KrmTheme.warning, style = KrmTheme.captionFont)
                }
                Err("receipt")
            }

            // Category, date and description share one card.
            KrmCard(radius = 12.dp) {
                Text(lbl("category_id", "Catégorie"), color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                // Disabled when no category is offered or the schema locks the field.
                OutlinedButton(
                    onClick = { showCategoryPicker.value = true },
                    enabled = formCategories.isNotEmpty() && ed("category_id"),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(category.value?.displayName ?: "Choisir") }
                Err("category_id")

                Text(lbl("date", "Date"), color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                // Opens the date dialog. The label uses the French long format.
                OutlinedButton(
                    onClick = { showDatePicker.value = true },
                    enabled = ed("date"),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(date.value.format(lineDateFmt)) }
                Err("date")

                // Typing beyond the schema maximum is cut off rather than rejected.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = {
                        description.value = it.take(ExpenseLineForm.descriptionMax(formSchema))
                    },
                    label = { Text(lbl("description", "Description")) },
                    placeholder = { Text("Précisez l'objet de la dépense") },
                    enabled = ed("description"),
                    modifier = Modifier.fillMaxWidth(),
                )
                Err("description")
            }

            if (isMileage) {
                KrmCard(radius = 12.dp) {
                    // Keeps only digits, dots and commas, up to 10 characters. A text such as
                    // "1,2,3" still fails to parse, which leaves the mileage amount pending.
                    OutlinedTextField(
                        value = distanceText.value,
                        onValueChange = { distanceText.value = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(10) },
                        label = { Text(lbl("distance_km", "Distance (km)")) },
                        placeholder = { Text("Ex. 24,0") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        enabled = ed("distance_km"),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Err("distance_km")

                    Text(lbl("vehicle_power_cv", "Puissance fiscale"), color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per power option, and selecting one re-runs the rate lookup.
                        cvOptions.forEach { option ->
                            FilterChip(
                                selected = cv.value == option,
                                onClick = { cv.value = option },
                                label = { Text("$option CV") },
                                enabled = ed("vehicle_power_cv"),
                            )
                        }
                    }
                    Err("vehicle_power_cv")

                    Text(
                        "Indemnité kilométrique",
                        color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(12, FontWeight.SemiBold),
                    )
                    // Shows the computed mileage amount, or a waiting message while the distance
                    // or rate is missing.
                    Text(
                        ikAmount?.let { expenseFmtMoney(it) } ?: "En attente d'une distance valide",
                        color = primary,
                        style = KrmTheme.font(28, FontWeight.Bold),
                    )
                    // Hidden when the selected power has no entry in the rate table.
                    rate?.let {
                        Text("Taux : ${expenseFmtMoney(it)} / km", color = KrmTheme.Gray.g900, style = KrmTheme.captionFont)
                    }
                }
            } else {
                KrmCard(radius = 12.dp) {
                    // Same character filter as the distance field, up to 12 characters.
                    OutlinedTextField(
                        value = amountText.value,
                        onValueChange = { amountText.value = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(12) },
                        label = { Text(lbl("amount", "Montant TTC")) },
                        placeholder = { Text("Ex. 28,90") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        enabled = ed("amount"),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Err("amount")

                    // Same filter again, up to 6 characters for a percentage.
                    OutlinedTextField(
                        value = vatText.value,
                        onValueChange = { vatText.value = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(6) },
                        label = { Text(lbl("vat_rate", "Taux de TVA (%)")) },
                        placeholder = { Text("Ex. 20") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        enabled = ed("vat_rate"),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Err("vat_rate")
                }
            }

            // Rattachement affaire/client ; ceux de la note sont rappelés en résumé.
            ExpenseLinkFields(
                formSchema,
                affaire.value,
                customer.value,
                { affaire.value = it },
                { customer.value = it },
                { fieldErrors.value.message(it, watched) },
                ExpenseLinks.summary(note?.affaire, note?.customer) ?: "aucun rattachement sur la note.",
            )

            // Anomalie d'un champ hors de FormFieldKeys.EXPENSE_LINE, une fois la catégorie choisie.
            issues.filterKeys { it !in FormFieldKeys.EXPENSE_LINE }.values.firstOrNull()
                ?.takeIf { category.value != null }
                ?.let {
                    // Surfaces the first problem on a field that has no dedicated error line here,
                    // once a category is chosen.
                    Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }
            // Explains why the button stays disabled when the schema forbids submission.
            if (!ExpenseLineForm.canSubmit(formSchema)) {
                Text("Votre compte ne permet pas d'ajouter une ligne de frais.", color = KrmTheme.warning, style = KrmTheme.captionFont)
            }

            // Label and spinner follow `saving`. The tap goes through `save()`, which re-checks
            // every guard.
            KrmPrimaryButton(
                text = if (saving.value) "Envoi…" else "Ajouter la ligne",
                onClick = { save() },
                enabled = canSave,
                loading = saving.value,
                icon = Icons.Filled.Add,
            )
            Spacer(Modifier.height(16.dp))
        }
        }
    }

    // Composed outside the main sheet so it stacks above it.
    if (showCategoryPicker.value) {
        KrmSearchPickerSheet(
            title = "Catégorie de frais",
            items = formCategories.map {
                // Subtitle joins the mileage, receipt and ceiling hints with " · ". With no hint
                // it becomes null rather than an empty string.
                KrmPickerItem(
                    it.id,
                    it.displayName,
                    listOfNotNull(
                        "Indemnité kilométrique".takeIf { _ -> it.isMileage == true },
                        "Justificatif obligatoire".takeIf { _ -> it.requiresReceipt == true },
                        ExpenseLineForm.maxAmount(formSchema, it)?.let { max -> "Plafond ${expenseFmtMoney(max)}" },
                    ).joinToString(" · ").ifBlank { null },
                )
            },
            selected = category.value?.id,
            onDismiss = { showCategoryPicker.value = false },
            onSelect = { id -> category.value = formCategories.firstOrNull { it.id == id } },
            searchPlaceholder = "Rechercher une catégorie…",
        )
    }

    // The date picker works in UTC epoch millis, so the date is converted at UTC midnight on the
    // way in and read back in UTC, keeping the same calendar day.
    if (showDatePicker.value) {
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = date.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = { TextButton(onClick = {
                pickerState.selectedDateMillis?.let {
                    // Updated only on OK with a selection. Dismissing or cancelling keeps the
                    // previous date.
                    date.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                }
                showDatePicker.value = false
            }) { Text("OK", color = primary) } },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("Annuler") } },
        ) { DatePicker(state = pickerState, showModeToggle = false) }
    }
}

/**
 * Accepts a comma or a dot as the separator and drops plain spaces. For example, " 1 234,5 "
 * becomes 1234.5, and "abc" or "" gives null.
 */
private fun String.parseDecimal(): Double? =
    trim().replace(',', '.').replace(" ", "").toDoubleOrNull()
