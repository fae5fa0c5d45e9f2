/*
 * Lets the user send an AO dossier (up to 8 picked files or photos, or a URL) with optional
 * instructions to AoAiRepository for analysis, then review the extracted fields, obligations,
 * attention points and quote lines before creating the record. run() either accepts the result at
 * once or stores pendingId, which restarts a LaunchedEffect that polls status() until the analysis
 * settles. refine() and create() both need the accepted analysis, and refine() also needs its
 * analysisId. All of it lives in remembered Compose state: the input form shows while analysis is
 * null, and the result view shows once accept() sets it, while busy and error are shared by every
 * request.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.affaires.PickedFile
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Keys copied from the analysis fields into the create payload. analysis_id,
// obligations, attention_points and devis_lines are sent separately (top level),
// so they are not part of this list.
internal val CREATE_KEYS = listOf(
    "code", "customer_name", "customer_email", "customer_phone", "customer_city",
    "customer_zip", "description", "site_address", "site_city", "site_postal_code",
    "surface_m2", "building_type", "ao_reference", "date_remise_offre", "budget",
)

// Fields shown in the result card, with their labels.
private val FIELD_LABELS = mapOf(
    "customer_name" to "Client",
    "ao_reference" to "R\u00e9f\u00e9rence",
    "date_remise_offre" to "Remise de l'offre",
    "budget" to "Budget",
    "site_address" to "Adresse",
    "site_city" to "Ville",
    "site_postal_code" to "Code postal",
    "building_type" to "Type de b\u00e2timent",
    "surface_m2" to "Surface (m\u00b2)",
    "description" to "Description",
    "customer_email" to "E-mail client",
    "customer_phone" to "T\u00e9l\u00e9phone client",
)

/**
 * Turns a list entry into display text: a map yields its first non-blank value among label, title,
 * designation, description, text and name, in that order. Example: {"label": "", "title":
 * "Isolation"} skips the blank label and gives "Isolation". A map with none of these keys falls
 * back to its first String value in iteration order, or "" if it has none.
 */
internal fun itemText(v: Any?): String {
    if (v == null) return ""
    if (v is String) return v
    if (v is Map<*, *>) {
        for (k in listOf("label", "title", "designation", "description", "text", "name")) {
            val s = v[k]
            if (s is String && s.isNotBlank()) return s
        }
        return v.values.filterIsInstance<String>().firstOrNull().orEmpty()
    }
    return v.toString()
}

// Blank strings count as missing; whole doubles are shown without decimals.
internal fun fieldText(v: Any?): String? {
    // Null means the field is left out, both in the result card and in its labelled rows.
    if (v == null) return null
    if (v is String) return v.takeIf { it.isNotBlank() }
    if (v is Double) {
        // Example: 120.0 % 1.0 is 0.0, so it shows "120"; 120.5 keeps its decimal and shows
        // "120.5".
        return if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    }
    // Int, Long, Boolean and any other value use their own toString.
    return v.toString()
}

/**
 * All requests run on the remembered coroutine scope and write their outcome back into the state
 * holders declared below.
 */
@Composable
fun AppelOffreAiScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session changes; with no session it is null, and run, refine, create
    // and polling all return without doing anything.
    val repo = remember(store.session) { store.session?.let { AoAiRepository(it) } }

    // input — files | url
    val byUrl = remember { mutableStateOf(false) }
    // Capped at 8 entries by addUris, the camera callback and the disabled buttons.
    val files = remember { mutableStateListOf<PickedFile>() }
    val url = remember { mutableStateOf("") }
    val instructions = remember { mutableStateOf("") }

    // result
    val analysis = remember { mutableStateOf<AoAnalysis?>(null) }
    // Non-null while a server-side analysis is still running; it is the key of the polling effect
    // and keeps the analyse button disabled.
    val pendingId = remember { mutableStateOf<Long?>(null) }
    // True only while a direct request is in flight; it is already false during polling, where
    // pendingId disables the controls instead.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val refineText = remember { mutableStateOf("") }
    // Filled from the analysis only while blank, so a name the user typed survives later
    // refinements.
    val name = remember { mutableStateOf("") }
    // Sent as true only when the analysis also has quote lines.
    val createDevis = remember { mutableStateOf(true) }

    fun fail(e: Exception) {
        // Missing AI routes on the server get a dedicated message instead of the raw error.
        error.value = if (e is ApiException && e.isRouteMissing)
            "La cr\u00e9ation assist\u00e9e n'est pas encore disponible sur votre serveur KRM."
        else store.errorText(e)
    }

    fun accept(a: AoAnalysis) {
        analysis.value = a
        // Example: with an empty name field and fieldMap["name"] = "Gymnase", the field becomes
        // "Gymnase"; a blank or missing value leaves it "".
        if (name.value.isBlank()) name.value = fieldText(a.fieldMap["name"]) ?: ""
    }

    // Async analysis: poll the status until it is no longer pending.
    LaunchedEffect(pendingId.value) {
        // The effect restarts on every change of pendingId, so setting it to null inside the loop
        // ends polling, and the relaunch returns here at once.
        val id = pendingId.value ?: return@LaunchedEffect
        val api = repo ?: return@LaunchedEffect
        var n = 0
        // 100 polls 3 s apart give the server about five minutes before the timeout message is
        // shown.
        while (n < 100) {           // at most 100 polls, 3 s apart
            delay(3000)
            val a = try {
                api.status(id)
            } catch (e: Exception) {
                fail(e)
                // Clearing the id re-enables the analyse button after a failed status call.
                pendingId.value = null
                return@LaunchedEffect
            }
            if (!a.pending) {
                pendingId.value = null
                // Only "failed" and "error" count as failures; any other settled status is
                // accepted as a result.
                if (a.status == "failed" || a.status == "error") {
                    error.value = a.error ?: a.message ?: "L'analyse a \u00e9chou\u00e9."
                } else {
                    // A status reply may omit analysisId; the polled id is kept so refine() can
                    // still reference the analysis.
                    accept(a.copy(analysisId = a.analysisId ?: id))
                }
                return@LaunchedEffect
            }
            n++
        }
        pendingId.value = null
        error.value = "L'analyse prend plus de temps que pr\u00e9vu : r\u00e9essayez plus tard depuis le web."
    }

    fun addUris(uris: List<Uri?>) {
        scope.launch {
            // The slot count is computed once per batch: with 5 files already picked and 6 chosen,
            // only the first 3 are read.
            uris.filterNotNull().take(8 - files.size).forEach { uri ->
                try {
                    val cr = context.contentResolver
                    // A URI whose stream cannot be opened is skipped without any message.
                    val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@forEach
                    val mime = cr.getType(uri) ?: "application/octet-stream"
                    // Uses the text after the last slash of the URI's last path segment, or
                    // "dossier" when there is no segment.
                    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "dossier"
                    files.add(PickedFile(name, bytes, mime))
                } catch (e: Exception) {
                    // A failing URI shows its message, and the remaining URIs are still read.
                    error.value = e.message
                }
            }
        }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { addUris(it) }

    // Saveable so the callback can still find the capture file if the activity is recreated while
    // the camera app is open; File is Serializable, so it fits in the saved state.
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    // On success the photo is added if a slot is free; either way the cache file is deleted
    // afterwards, so captures do not pile up in the cache.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        if (ok && f != null) {
            scope.launch {
                try {
                    if (files.size < 8) {
                        files.add(PickedFile(f.name, f.readBytes(), "image/jpeg"))
                    }
                } catch (_: Exception) {} finally {
                    f.delete()
                }
            }
        } else {
            f?.delete()
        }
    }

    // Capture into a cache file via FileProvider; the bytes are read once the picture is taken.
    fun takePhoto() {
        try {
            // The camera subfolder of the cache directory must be covered by the FileProvider
            // declared under Brand.FILE_AUTHORITY, or getUriForFile throws.
            val dir = File(context.cacheDir, "camera").apply { mkdirs() }
            val f = File.createTempFile("ao_", ".jpg", dir)
            cameraFile.value = f
            val uri = FileProvider.getUriForFile(
                context, Brand.FILE_AUTHORITY, f,
            )
            cameraLauncher.launch(uri)
        } catch (e: Throwable) {
            error.value = "Appareil photo indisponible."
        }
    }

    // Clears the previous result and error before sending, so the form stays visible while
    // waiting.
    fun run() {
        val api = repo ?: return
        scope.launch {
            busy.value = true
            error.value = null
            analysis.value = null
            try {
                // Blank instructions are sent as null rather than as an empty string.
                val ins = instructions.value.trim().ifBlank { null }
                val res = if (byUrl.value) {
                    api.analyzeUrl(url.value.trim(), ins)
                } else {
                    // Every file goes in its own part under the same "files[]" name, with the name
                    // and MIME type it had when picked.
                    api.analyzeFiles(files.map { UploadFile("files[]", it.name, it.bytes, it.mime) }, ins)
                }
                // Async result: the LaunchedEffect above polls until it is done.
                if (res.async == true || res.pending) {
                    // From here the polling effect owns the request; busy is cleared just below,
                    // while the pending id keeps the controls disabled.
                    pendingId.value = res.analysisId
                } else {
                    accept(res)
                }
            } catch (e: Exception) {
                fail(e)
            }
            // Reached on both success and failure, because the catch does not rethrow.
            busy.value = false
        }
    }

    fun refine() {
        val api = repo ?: return
        // Refinement needs a server-side analysis id; without one the button does nothing.
        val id = analysis.value?.analysisId ?: return
        scope.launch {
            busy.value = true
            error.value = null
            try {
                // The current analysis stays on screen until the refined one replaces it.
                val r = api.refine(id, refineText.value.trim())
                accept(r.copy(analysisId = r.analysisId ?: id))
                // The refine text is cleared only on success, so a failed attempt can be resent as
                // is.
                refineText.value = ""
            } catch (e: Exception) {
                fail(e)
            }
            busy.value = false
        }
    }

    fun create() {
        val api = repo ?: return
        val a = analysis.value ?: return
        scope.launch {
            busy.value = true
            error.value = null
            try {
                val f = a.fieldMap
                // The analysis id and the trimmed name always go in; the other entries are added
                // only when they have content.
                val payload = buildMap<String, Any?> {
                    put("analysis_id", a.analysisId)
                    put("name", name.value.trim())
                    for (k in CREATE_KEYS) {
                        val v = f[k]
                        // Null and blank strings are left out, while numbers, including 0.0, are
                        // sent unchanged.
                        if (v != null && (v !is String || v.isNotBlank())) put(k, v)
                    }
                    if (a.obligationList.isNotEmpty()) put("obligations", a.obligationList)
                    if (a.lines.isNotEmpty()) put("devis_lines", a.lines)
                    if (a.points.isNotEmpty()) put("attention_points", a.points)
                    // Example: with the box ticked but no quote lines, the payload carries
                    // create_devis = false.
                    put("create_devis", createDevis.value && a.lines.isNotEmpty())
                }
                val created = api.create(payload)
                // This screen is popped first, so Back from the new record goes to the screen
                // before this one.
                nav.popBackStack()
                nav.navigate("appels_offres/${created.uuid}")
            } catch (e: Exception) {
                fail(e)
            }
            busy.value = false
        }
    }

    KrmScaffold(title = "Nouvel AO avec l'IA", onBack = { nav.popBackStack() }) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            // Errors show at the top in both the input and result views.
            error.value?.let {
                item { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            val a = analysis.value
            // No accepted analysis yet, so the input form is shown.
            if (a == null) {
                item {
                    // Tab index 0 is the file dossier and 1 is the URL.
                    TabRow(selectedTabIndex = if (byUrl.value) 1 else 0) {
                        Tab(selected = !byUrl.value, onClick = { byUrl.value = false }, text = { Text("Dossier") })
                        Tab(selected = byUrl.value, onClick = { byUrl.value = true }, text = { Text("URL") })
                    }
                }
                if (!byUrl.value) {
                    item {
                        Column {
                            Text("${files.size} / 8", style = KrmTheme.mono)
                            files.forEach { pf -> Text("· ${pf.name}") }
                            // Both add buttons are disabled once 8 files are held.
                            OutlinedButton(onClick = { takePhoto() }, enabled = files.size < 8) {
                                Text("📷 Photographier", color = KrmTheme.warningText)
                            }
                            // Accepts any MIME type; the type is resolved per URI in addUris.
                            OutlinedButton(onClick = { picker.launch("*/*") }, enabled = files.size < 8) {
                                Text("Choisir des fichiers", color = KrmTheme.warningText)
                            }
                            OutlinedButton(onClick = { files.clear() }, enabled = files.isNotEmpty()) { Text("Vider") }
                        }
                    }
                } else {
                    item {
                        OutlinedTextField(url.value, { url.value = it }, label = { Text("URL du dossier") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }
                item {
                    OutlinedTextField(instructions.value, { instructions.value = it }, label = { Text("Instructions (optionnel)") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                }
                // Shown both during a direct request and while polling.
                if (busy.value || pendingId.value != null) {
                    item { Text("Analyse en cours…", style = KrmTheme.mono) }
                }
                item {
                    Button(
                        onClick = { run() },
                        enabled = !busy.value && pendingId.value == null && (if (!byUrl.value) files.isNotEmpty() else url.value.isNotBlank()),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = KrmTheme.warning),
                        shape = RoundedCornerShape(KrmTheme.radiusControl),
                    ) { Text("Analyser avec l'IA", color = Color.White, fontWeight = FontWeight.SemiBold) }
                }
            } else {
                // ── Result ──
                if (a.parseWarning == true) {
                    item { Text("Analyse partielle : v\u00e9rifiez les champs extraits.", color = MaterialTheme.colorScheme.error) }
                }
                item {
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Nom de l'affaire") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                // Keeps only labelled keys whose value is non-null and non-blank, in fieldMap
                // order; the offer date is formatted by docFmtDate and falls back to the raw text
                // when that gives null.
                val fieldRows = a.fieldMap.filterKeys { FIELD_LABELS.containsKey(it) }.mapNotNull { (key, value) ->
                    val text = fieldText(value) ?: return@mapNotNull null
                    FIELD_LABELS.getValue(key) to (if (key == "date_remise_offre") docFmtDate(text) ?: text else text)
                }
                if (fieldRows.isNotEmpty()) {
                    item {
                        KrmCard {
                            Column(Modifier.padding(KrmTheme.spacing)) {
                                Text("Champs AO", style = KrmTheme.labelFont.copy(color = KrmTheme.Gray.g900))
                                fieldRows.forEach { (l, v) -> KrmInfoRow(l, v); HorizontalDivider() }
                            }
                        }
                    }
                }
                // Obligations and attention points share one card layout, and a card is skipped
                // when its list is empty.
                listOf("Obligations" to a.obligationList, "Points d'attention" to a.points).forEach { (title, items) ->
                    if (items.isNotEmpty()) {
                        item {
                            KrmCard {
                                Column(Modifier.padding(KrmTheme.spacing)) {
                                    Text("$title (${items.size})", style = KrmTheme.labelFont.copy(color = KrmTheme.Gray.g900))
                                    items.forEach { o -> Text(itemText(o)) }
                                }
                            }
                        }
                    }
                }
                if (a.lines.isNotEmpty()) {
                    item {
                        KrmCard {
                            Column(Modifier.padding(KrmTheme.spacing)) {
                                Text("Lignes de devis", style = KrmTheme.labelFont.copy(color = KrmTheme.Gray.g900))
                                a.lines.forEach { l ->
                                    Text(itemText(l), modifier = Modifier.padding(vertical = 4.dp))
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The box is shown only when quote lines exist, matching the
                                    // condition create() applies to create_devis.
                                    Checkbox(createDevis.value, { createDevis.value = it })
                                    Text("Créer le devis (statut Brouillon, lignes pré-remplies)")
                                }
                            }
                        }
                    }
                }
                item {
                    Column {
                        OutlinedTextField(refineText.value, { refineText.value = it }, label = { Text("Corriger / recherche complémentaire") }, minLines = 2, modifier = Modifier.fillMaxWidth())
                        // Enabled only for non-blank text while no request is running.
                        OutlinedButton(onClick = { refine() }, enabled = !busy.value && refineText.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Affiner", color = KrmTheme.warningText) }
                    }
                }
                item {
                    Button(
                        onClick = { create() },
                        enabled = !busy.value && name.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = KrmTheme.warning),
                        shape = RoundedCornerShape(KrmTheme.radiusControl),
                    ) { Text("Créer l'affaire", color = Color.White, fontWeight = FontWeight.SemiBold) }
                }
                item {
                    // Resets only the analysis and the name; files, URL and instructions stay, so
                    // the same dossier can be analysed again.
                    OutlinedButton(onClick = { analysis.value = null; name.value = "" }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Nouvelle analyse", color = KrmTheme.warningText) }
                }
            }
            // Bottom space after the last item.
            item { Spacer(Modifier.height(32.dp)) }
        }
    }
}
