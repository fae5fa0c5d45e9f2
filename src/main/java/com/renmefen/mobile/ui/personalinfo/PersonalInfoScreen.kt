/*
 * Shows the signed-in employee's address, family situation and bank details along with their
 * pending change requests, and lets them submit a change or cancel a pending request.
 * PersonalInfoScreen builds a PersonalInfoRepository from the session, loads the page inside the
 * ApiCacheBypass context, and holds loading, error, notice and dialog state locally. Tapping a
 * card sets `editing` to a kind string, which mounts PersonalInfoSheet. The sheet fetches a server
 * form schema named "personal_info_<kind>", validates input through PersonalInfoLogic, then sends
 * either a JSON request or a multipart bank request. On success it passes a message back; the
 * screen shows it as a notice and reloads the page.
 */
package com.renmefen.mobile.ui.personalinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.*
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.components.KrmSecureScreen
import com.renmefen.mobile.ui.components.rememberFilePicker
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.renmefen.mobile.ui.components.KrmErrorState

@Composable
fun PersonalInfoScreen(nav: NavController) {
    KrmSecureScreen()
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes. With no session it is null, and load returns before
    // clearing `loading`, so only the loading item stays visible.
    val repo = remember(store.session) { store.session?.let { PersonalInfoRepository(it) } }

    var page by remember { mutableStateOf<PersonalInfoPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var noEmployee by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<String?>(null) }
    var toCancel by remember { mutableStateOf<PiRequest?>(null) }
    var cancelling by remember { mutableStateOf(false) }

    // Clears the error first, then replaces `page` only on success, so a previously loaded page
    // stays on screen beside a later error. An ApiException with code "NO_EMPLOYEE" sets the
    // empty-profile flag instead of an error message. `loading` drops after the first attempt,
    // whatever its result.
    suspend fun load() {
        val r = repo ?: return
        error = null
        try {
            page = withContext(ApiCacheBypass) { r.page() }
            noEmployee = false
        } catch (e: ApiException) {
            if (e.code == "NO_EMPLOYEE") noEmployee = true
            else error = store.errorText(e)
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        loading = false
    }

    // Keyed on repo, so a session change rebuilds the repository and loads again.
    LaunchedEffect(repo) {
        load()
    }

    // Local copy of the delegated state so the null check below smart-casts for the whole item
    // list.
    val p = page
    KrmScaffold { inner ->
        KrmScrollScreen(
            padding = inner,
            bottomPad = 32.dp,
            refreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The flag is set around load so the pull-to-refresh indicator stays up until
                    // the fetch ends.
                    refreshing = true
                    load()
                    refreshing = false
                }
            },
        ) {
            // These state items are independent, so loading, error and notice can show at the same
            // time.
            if (loading) item { KrmLoading() }
            if (noEmployee) item {
                KrmEmptyState(
                    title = "Profil collaborateur introuvable",
                    message = "Aucun lien employé n'est configuré pour ce compte.",
                )
            }
            // The retry button runs the same load used at start-up.
            error?.let { err -> item { KrmErrorState(err) { scope.launch { load() } } } }
            notice?.let { n -> item { AlertCard(n, context = KrmAlertContext.SUCCESS, title = "Demande transmise", xp = true) } }

            if (p != null) {
                if (!p.notice.isNullOrBlank()) {
                    item { AlertCard(p.notice, context = KrmAlertContext.INFO, title = "Information importante", xp = true) }
                }

                item {
                    // Null identity parts are dropped before joining. For example, matricule
                    // "A12", company null and job title "Chef" give "A12 • Chef".
                    PageHero(
                        eyebrow = "Mes informations",
                        title = p.identity.fullName.ifBlank { "Mes informations" },
                        subtitle = listOfNotNull(p.identity.matricule, p.identity.company, p.identity.jobTitle).joinToString(" • "),
                        status = p.identity.employmentType?.let { StatusChipView(it) },
                        modifier = Modifier.buildReveal(0),
                    )
                }

                item {
                    // The section action and the address card both set the same kind, which then
                    // selects the sheet's fields and its schema name.
                    SectionTitle("Coordonnées", actionLabel = "Adresse") {
                        editing = "address"
                    }
                }
                item {
                    // The buildReveal arguments rise down the page: 0, 120, 180 and 240 here, then
                    // 300 + index * 80 for requests, so the third request gets 460.
                    FieldCardKrm(
                        title = "Adresse de résidence",
                        value = PersonalInfoLogic.addressLine(p.current?.address),
                        xp = true,
                        modifier = Modifier.buildReveal(120),
                    ) { editing = "address" }
                }
                item {
                    FieldCardKrm(
                        title = "Situation familiale",
                        value = PersonalInfoLogic.familyLine(p.current?.family),
                        xp = true,
                        modifier = Modifier.buildReveal(180),
                    ) { editing = "family" }
                }
                item {
                    FieldCardKrm(
                        title = "Compte bancaire (RIB)",
                        value = PersonalInfoLogic.bankLine(p.current?.bank),
                        trailing = StatusChipView("Validation requise", KrmAlertContext.WARNING),
                        xp = true,
                        modifier = Modifier.buildReveal(240),
                    ) { editing = "bank" }
                }

                item {
                    // orEmpty makes a null pending list count as 0.
                    SectionTitle("Demandes en cours", actionLabel = "${p.pending.orEmpty().size} en attente")
                }

                if (p.pending.isNullOrEmpty()) {
                    item {
                        KrmEmptyState(
                            title = "Aucune demande en attente",
                            message = "Vos demandes de modification apparaîtront ici pour suivi.",
                        )
                    }
                }

                // Tapping a request only stores it, which opens the confirmation dialog below.
                itemsIndexed(p.pending.orEmpty()) { index, req ->
                    PendingRequestCard(
                        request = req,
                        xp = true,
                        modifier = Modifier.buildReveal(300 + index * 80),
                    ) { toCancel = req }
                }
            }
        }
    }

    // The sheet exists only while `editing` is non-null. A successful submit closes it, shows the
    // returned message and reloads the list.
    editing?.let { kind ->
        PersonalInfoSheet(
            kind = kind,
            page = p,
            onDismiss = { editing = null },
            onSubmitted = { msg ->
                editing = null
                notice = msg
                scope.launch { load() }
            },
        )
    }

    val cancelReq = toCancel
    if (cancelReq != null) {
        // While cancelling, both outside dismissal and the back button are disabled, so the
        // request cannot be dropped halfway.
        AlertDialog(
            onDismissRequest = { if (!cancelling) toCancel = null },
            title = { Text("Annuler la demande ?") },
            text = {
                Text("${PersonalInfoLogic.kindLabel(cancelReq)} : la demande en attente sera annulée, rien ne sera modifié.")
            },
            confirmButton = {
                TextButton(
                    enabled = !cancelling,
                    onClick = {
                        cancelling = true
                        scope.launch {
                            error = null
                            // A missing uuid is sent as an empty string. If repo is null, the
                            // block yields null and counts as success.
                            runCatching { repo?.cancel(cancelReq.uuid.orEmpty()) }
                                .onSuccess {
                                    toCancel = null
                                    // The dialog closes and the list reloads only on success. On
                                    // failure it stays open and the error appears on the screen
                                    // behind it.
                                    load()
                                }
                                .onFailure { error = store.errorText(it) }
                            // Reset after either outcome, so the buttons are enabled again.
                            cancelling = false
                        }
                    },
                ) { Text(if (cancelling) "Annulation..." else "Confirmer", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { toCancel = null }, enabled = !cancelling) { Text("Retour") }
            },
        )
    }
}

@Composable
private fun PersonalInfoSheet(
    kind: String,
    page: PersonalInfoPage?,
    onDismiss: () -> Unit,
    onSubmitted: (String) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { PersonalInfoRepository(it) } }
    // The form name is built from the kind, so "bank" gives "personal_info_bank". The same name is
    // used for the schema lookup and the capability key.
    val form = "personal_info_$kind"

    // Starts from the cached schema so the sheet can render at once. The load below replaces it
    // only when it returns a non-null schema.
    var schema by remember { mutableStateOf<ServerFormSchema?>(ServerFormSchemaStore.cached(store.session, form, "create")) }
    LaunchedEffect(store.session) {
        val s = store.session ?: return@LaunchedEffect
        ServerFormSchemaStore.load(s, form, "create", store.hasCapability("forms.schema.$form"))?.let { schema = it }
    }
    val sc = schema

    // Keyed on kind and seeded from the page's current data, so each kind starts from what is on
    // file.
    var values by remember(kind) { mutableStateOf(PersonalInfoLogic.initialValues(kind, page?.current)) }
    var files by remember { mutableStateOf<List<PickedFile>>(emptyList()) }
    var pickError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var fieldErrs by remember { mutableStateOf(FormFieldErrors()) }
    var pickingMarital by remember { mutableStateOf(false) }

    val attachField = sc?.field("attachment")
    // Schema constraints win over the fallbacks. Without a schema, the page's
    // bankAttachmentRequired flag, 5120 KB and pdf/jpg/png apply. Extensions are preferred over
    // mimetypes when both exist.
    val attachRequired = attachField?.required ?: (page?.bankAttachmentRequired == true)
    val maxKb = attachField?.maxKb ?: 5120
    val extensions = attachField?.extensions ?: attachField?.mimetypes ?: listOf("pdf", "jpg", "png")

    val picker = rememberFilePicker(
        false,
        maxKb,
        extensions,
        "justificatif",
        { pickError = it },
        { picked ->
            pickError = null
            // Only the first picked file is kept, and a successful pick clears any earlier picker
            // error.
            files = picked.take(1)
        },
    )

    // Server-provided options first, then the page's own list as fallback.
    val maritalItems = sc?.field("marital_status")?.options
        ?.map { KrmPickerItem(it.value, it.label) }
        ?.takeIf { it.isNotEmpty() }
        ?: (page?.maritalStatuses ?: emptyList()).mapNotNull { m ->
            m.value?.let { v -> KrmPickerItem(v, m.label ?: v) }
        }

    // The field list comes from the kind and the schema, and it decides which inputs render and in
    // what order.
    val keys = PersonalInfoLogic.fieldKeys(kind, sc)
    // Inputs lock only when a schema is present and forbids submission. With no schema, editing
    // stays possible.
    val locked = sc != null && !sc.canSubmit

    // Required fields get " *". With a schema its own rule decides; without one, a fixed key set
    // does, so "city" with no schema gets the star. The attachment follows attachRequired.
    fun label(key: String): String {
        val base = sc?.label(key, PersonalInfoLogic.fallbackLabel(key)) ?: PersonalInfoLogic.fallbackLabel(key)
        val required = if (key == "attachment") {
            attachRequired
        } else {
            (sc != null && sc.has(key) && sc.isRequired(key)) ||
                (sc == null && key in setOf("street", "postal_code", "city", "iban", "marital_status", "dependent_children"))
        }
        return base + if (required) " *" else ""
    }

    // Builds a new map so the state holder sees a change and recomposes.
    fun set(key: String, v: String) {
        values = values + (key to v)
    }

    @Composable
    fun Err(key: String) {
        // The attachment count is merged into the values so its error message can refer to the
        // number of files.
        FieldErrorText(fieldErrs.message(key, values + ("attachment" to files.size)))
    }

    // Returns early with no repo, while busy or when locked. Local validation failures fill field
    // errors and the banner without sending anything.
    fun submit() {
        val r = repo ?: return
        if (busy || locked) return
        val issues = PersonalInfoLogic.issues(kind, values, sc, attachRequired, files.size)
        if (issues.isNotEmpty()) {
            fieldErrs = FormFieldErrors.local(issues, values + ("attachment" to files.size))
            error = fieldErrs.banner(FormFieldKeys.PERSONAL_INFO)
            return
        }
        busy = true
        error = null
        fieldErrs = FormFieldErrors()
        // Captured before launching so server errors are matched against the values actually sent.
        val sent = values + ("attachment" to files.size)
        scope.launch {
            try {
                // Bank changes go as multipart with each file under the part name "attachment";
                // the other kinds send a JSON body. Only the second result component, the message,
                // is used.
                val (_, msg) = if (kind == "bank") {
                    r.submitBank(
                        PersonalInfoLogic.bankFields(values),
                        files.map { UploadFile("attachment", it.name, it.bytes, it.mime) },
                    )
                } else {
                    r.submit(PersonalInfoLogic.jsonBody(kind, values))
                }
                // Cleared before onSubmitted, which removes the sheet from composition; a blank
                // server message falls back to the fixed text.
                values = emptyMap()
                files = emptyList()
                onSubmitted(
                    msg?.takeIf { it.isNotBlank() }
                        ?: "Demande transmise : elle sera appliquée après validation par l'administration.",
                )
            } catch (e: Exception) {
                // Server errors are mapped to field errors. The banner falls back to the generic
                // error text when no field banner applies.
                fieldErrs = FormFieldErrors.of(e, sent)
                error = fieldErrs.banner(FormFieldKeys.PERSONAL_INFO) ?: store.errorText(e)
            }
            // Runs after both success and failure, so the button re-enables.
            busy = false
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // skipPartiallyExpanded opens the sheet at full height, and onDismiss lets the screen clear
    // `editing`.
    KrmModalBottomSheet(onDismiss, sheetState, KrmTheme.cardBackground, true) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Any kind other than "address" or "family" gets the bank title.
            Text(
                when (kind) {
                    "address" -> "Adresse de résidence"
                    "family" -> "Situation familiale"
                    else -> "Compte bancaire (RIB)"
                },
                style = MaterialTheme.typography.titleLarge,
            )

            keys.forEach { key ->
                if (key == "marital_status") {
                    val current = values[key]
                    Text(label(key), style = MaterialTheme.typography.labelMedium)
                    OutlinedButton(
                        onClick = { pickingMarital = true },
                        enabled = !locked && !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(maritalItems.firstOrNull { it.key == current }?.title ?: current.orEmpty())
                    }
                } else {
                    OutlinedTextField(
                        value = values[key].orEmpty(),
                        onValueChange = { set(key, it) },
                        label = { Text(label(key)) },
                        enabled = !locked && !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The error line sits under each field, whichever kind of input it is.
                Err(key)
            }

            // Only the bank form collects a supporting file.
            if (kind == "bank") {
                Text(label("attachment"), style = MaterialTheme.typography.labelMedium)
                OutlinedButton(
                    onClick = { picker.files() },
                    enabled = !locked && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(files.firstOrNull()?.name ?: "Ajouter un justificatif")
                }
                pickError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Err("attachment")
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Also disabled when there is no repository, matching the early return in submit.
            Button(
                onClick = { submit() },
                enabled = !busy && !locked && repo != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (busy) "Envoi..." else "Envoyer la demande")
            }
        }
    }

    // A null selection is stored as an empty string, which keeps the values map free of nulls.
    if (pickingMarital) {
        KrmSearchPickerSheet(
            "Situation familiale",
            maritalItems,
            values["marital_status"],
            { pickingMarital = false },
            onSelect = { set("marital_status", it ?: "") },
        )
    }
}
