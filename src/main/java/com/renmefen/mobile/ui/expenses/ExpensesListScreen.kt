/*
 * Shows the signed-in user's expense notes as a paged list and provides the bottom sheet that
 * creates a new note from a form and receipt photos. ExpensesListScreen fetches pages through
 * ExpenseRepository.mine and appends them. It re-polls page 1 while any row still has a pending
 * amount, and opens either the quick sheet or ExpenseNewSheet from its button. ExpenseNewSheet
 * keeps its form, photos and progress in MutableState holders and passes them to
 * expenseNewSheetSave. expenseNewSheetSave validates locally, creates the draft note once, then
 * turns each queued receipt into a line and delivers the final detail through onCreated.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmListView
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.ListSearchContextHeader
import com.renmefen.mobile.ui.components.UnlinkedAccountBanner
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlin.collections.listOfNotNull
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * List screen for the user's own notes. All list state lives in remembered Compose state, and
 * every fetch goes through the local load function so paging, polling and refresh share one code
 * path.
 */
@Composable
fun ExpensesListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session object changes. With no session it is null,
    // and load then returns at once without touching any state.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }

    var items by remember { mutableStateOf<List<ExpenseItem>>(emptyList()) }
    var status by remember { mutableStateOf("") }
    // Starts true so the first frame shows the loading state; load clears it in its finally block,
    // whether the fetch succeeds, fails or hits the NO_EMPLOYEE case.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when the server reports the account has no employee record; it hides the create button
    // and swaps the empty state for the unlinked-account banner.
    var noEmployee by remember { mutableStateOf(false) }
    // Current and last page as reported by the server's meta block; the list offers more rows only
    // while page < lastPage.
    var page by remember { mutableStateOf(1) }
    var lastPage by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf<Int?>(null) }
    var showNew by remember { mutableStateOf(false) }
    var showQuick by remember { mutableStateOf(false) }
    // Saisie rapide : décidée par la capacité et les réglages.
    val isExpress = ExpenseQuick.isExpress(
        store.hasCapability("hr.expenses.quick"), store.settings
    )
    // Capacités d'action de la liste (lues via CanRule).
    var listCan by remember { mutableStateOf<Map<String, Boolean>?>(null) }

    // List controls with no initial arguments; load reads the extra query parameters from it and
    // feeds facets, sort options, meta and summary back into it on each page-1 load.
    val lc = rememberListControls(emptyArray())

    // Loads page p. Page 1 or lower replaces the list, and any higher page is appended. With
    // refresh=true the request runs in the ApiCacheBypass context.
    suspend fun load(p: Int = 1, refresh: Boolean = false) {
        val r = repo ?: return
        // Example: load() and load(refresh = true) both reset (p = 1), while onLoadMore calling
        // load(3) appends page 3 to the rows already shown.
        val reset = p <= 1
        // A reset clears the old error banner up front. A next-page load only turns on the footer
        // spinner and leaves the visible error untouched.
        if (reset) error = null else loadingMore = true
        try {
            // EmptyCoroutineContext adds nothing, so a non-refresh call inherits whatever context
            // it runs in; the polling loop relies on this to keep its ApiCacheBypass element.
            val res = withContext(if (refresh) ApiCacheBypass else EmptyCoroutineContext) {
                // A blank status is sent as null rather than an empty filter.
                r.mine(status = status.ifBlank { null }, page = p, extra = lc.params())
            }
            noEmployee = false
            // Facets, sort options, summary and per-list rights are taken only from page 1, so
            // later pages cannot overwrite the control state the user is looking at.
            if (reset) { lc.absorb(res.facets, res.sortOptions, res.meta, res.summary); listCan = res.can }
            // A null items array from the server counts as empty both when replacing and when
            // appending.
            items = if (reset) res.items.orEmpty() else items + res.items.orEmpty()
            total = res.meta?.total
            // When meta is missing, the requested page is used for both page and lastPage, which
            // makes hasMore false and stops further paging.
            page = res.meta?.currentPage ?: p; lastPage = res.meta?.lastPage ?: p
            error = null
        } catch (e: Exception) {
            // Compte sans fiche employé : état d'écran, pas une erreur.
            if (e is ApiException && e.code == "NO_EMPLOYEE") { noEmployee = true; items = emptyList(); return }
            // Only a failed reset shows an error; a failed next page leaves the loaded rows and
            // the previous error as they were. The return in the NO_EMPLOYEE branch above still
            // runs the finally block.
            if (reset) error = e.message ?: "Chargement impossible"
        } finally {
            // Both flags are cleared on every exit path, including the NO_EMPLOYEE early return.
            loading = false; loadingMore = false
        }
    }

    // Restarts the initial load when the repository, status filter or search query changes; the
    // previous load coroutine is cancelled by the effect restart.
    LaunchedEffect(repo, status, lc.query) { load() }
    // Sonde tant que des montants sont en attente ; ExpenseQuick.shouldPoll
    // décide de l'arrêt.
    val hasPending = items.any { it.amountPending == true }
    // hasPending is recomputed on each recomposition from the current rows. When it flips, this
    // effect restarts, the attempt counter goes back to 0 and the old loop is cancelled.
    LaunchedEffect(hasPending, repo) {
        var attempts = 0
        // hasPending is fixed for the life of this coroutine, so only the attempt count decides
        // when ExpenseQuick.shouldPoll ends the loop; a reload that clears all pending amounts
        // ends it by restarting the effect.
        while (ExpenseQuick.shouldPoll(hasPending, attempts)) {
            // Waits 4 seconds before each poll, so the first reload comes 4 s after pending rows
            // appear.
            kotlinx.coroutines.delay(4_000L)
            // Counted before the reload, so shouldPoll sees 1 after the first poll, 2 after the
            // second, and so on.
            attempts++
            // ApiCacheBypass : chaque sonde voit la vérité du réseau.
            withContext(ApiCacheBypass) { load() }
        }
    }

    // The floating button is the only entry into creation from this screen.
    KrmScaffold(
        floatingActionButton = {
            // Créer une note reste réservé à l'employé lié.
            if (!noEmployee && CanRule.resolve(listCan, "create", fallback = true)) {
                // The button is hidden for accounts without an employee record and when CanRule
                // resolves the list's create right to false; fallback = true is passed for the
                // create right.
                FloatingActionButton(
                    onClick = {
                        if (isExpress) showQuick = true else showNew = true
                    },
                    shape = CircleShape,
                    containerColor = primary,
                    contentColor = androidx.compose.ui.graphics.Color.White,
                ) {
                    // Icon and accessibility text follow the same isExpress choice as the click
                    // handler, so the icon always matches the sheet that opens.
                    Icon(
                        if (isExpress) Icons.Filled.FlashOn else Icons.Filled.Add,
                        if (isExpress) "Demande rapide" else "Nouvelle demande"
                    )
                }
            }
        },
    ) { padding ->
        KrmListView(
            modifier = Modifier.padding(padding),
            lc = lc,
            data = items,
            loading = loading,
            error = error,
            hasMore = page < lastPage,
            loadingMore = loadingMore,
            onLoadMore = { scope.launch { load(page + 1) } },
            header = {
                ListSearchContextHeader(total = total, entity = "notes")
            },
            empty = if (noEmployee) {
                {
                    // Compte non lié à une fiche employé : bandeau à la place d'un vide muet.
                    UnlinkedAccountBanner(
                        unlinked = true,
                        module = "Notes de frais",
                        onRefresh = { scope.launch { load(refresh = true) } },
                    )
                }
            } else null,
            onRefresh = {
                refreshing = true
                scope.launch {
                    // Pull-to-refresh bypasses the cache; refreshing is cleared only after load
                    // returns, which includes handled errors because load catches them itself.
                    load(refresh = true)
                    refreshing = false
                }
            },
            refreshing = refreshing,
        ) { n ->
            val openable = CanRule.resolve(listCan, "open", fallback = true)
            // The open right is resolved per row. When it is false the row still takes clicks, but
            // they do nothing instead of navigating to the detail route.
            ExpenseRow(
                note = n,
                onClick = { if (openable) nav.navigate("expenses/${n.id}") },
            )
        }
    }

    // Quick sheet: a created note triggers a cache-bypassing reload of page 1, and onNew closes it
    // and opens the full sheet in its place.
    if (showQuick) {
        ExpenseQuickSheet(
            onDismiss = { showQuick = false },
            onCreated = {
                showQuick = false
                scope.launch { load(refresh = true) }
            },
            onNew = { showQuick = false; showNew = true },
        )
    }

    // Full sheet: on creation it closes and navigates to the detail route built from the returned
    // note's id.
    if (showNew) {
        ExpenseNewSheet(
            onDismiss = { showNew = false },
            onCreated = {
                showNew = false
                nav.navigate("expenses/${it.id}")
            },
        )
    }
}

/**
 * One list row: receipt icon, a two-line heading, a subtitle, then the total and a status badge
 * aligned right, plus a chevron.
 */
@Composable
internal fun ExpenseRow(note: ExpenseItem, onClick: () -> Unit) {
    // Heading: blank reference or title parts are dropped before joining with " · "; with neither
    // present it reads "Note de frais". Example: reference "R1" and blank title give "R1".
    val accent = krmPrimary
    // Identifiant + titre.
    val for_ = listOfNotNull(
        note.reference?.takeIf { it.isNotBlank() },
        note.title?.takeIf { it.isNotBlank() },
    ).joinToString(" · ").ifBlank { "Note de frais" }
    // A null line count is treated as 0.
    val n = note.linesCount ?: 0
    // Example: 0 gives "Aucune ligne", 1 gives "1 ligne", 3 gives "3 lignes"; a null formatted
    // date is dropped by listOfNotNull, so the subtitle then shows only the line count.
    val sub = listOfNotNull(
        if (n == 0) "Aucune ligne" else "$n ligne${if (n > 1) "s" else ""}",
        expenseFmtDate(note.createdAt),
    ).joinToString(" · ")
    // The whole row is the click target; the click handler decides whether anything happens.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 36 dp rounded tile tinted with the primary colour at 10 % alpha behind the receipt icon.
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(accent.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative icon, so no content description.
            Icon(
                Icons.Filled.Receipt, null,
                modifier = Modifier.size(18.dp),
                tint = accent,
            )
        }
        // weight(1f) lets the text column take the remaining width, so the long heading ellipsizes
        // instead of pushing the total and badge off screen.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Heading is capped at two lines with an ellipsis.
            Text(
                for_, color = KrmTheme.Gray.g900,
                style = KrmTheme.font(15, FontWeight.SemiBold),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Subtitle is capped at one line with an ellipsis.
            Text(
                sub, color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Right-hand column: amount above status badge, right-aligned.
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // ExpenseQuick.totalText may return null, in which case no amount text is drawn. A
            // pending amount is shown in the lighter grey g500, a settled one in g700.
            ExpenseQuick.totalText(note.amountPending, note.totalAmount, note.captureMode, note.isMine)?.let { total ->
                Text(
                    total,
                    color = if (note.amountPending == true) KrmTheme.Gray.g500 else KrmTheme.Gray.g700,
                    style = KrmTheme.font(13, FontWeight.SemiBold),
                )
            }
            // The server's status label wins when non-blank; otherwise the label is derived
            // locally from the status code.
            KrmBadge(
                note.status,
                note.statusLabel?.takeIf { it.isNotBlank() } ?: expenseStatusLabel(note.status),
                domain = "expense_status",
                key = expenseBadgeKey(note.status),
            )
        }
        // Decorative trailing chevron, no content description.
        Icon(
            Icons.Filled.ChevronRight, null,
            modifier = Modifier.size(18.dp),
            tint = KrmTheme.Gray.g300,
        )
    }
}

/** Feuille « Nouvelle note de frais » : titre/notes pilotés par le schéma serveur
 *  (ServerFormSchemaStore), rattachements affaire/client, création en brouillon. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseNewSheet(onDismiss: () -> Unit, onCreated: (ExpenseDetail) -> Unit) {
    // State for the sheet comes from the auth store, the Android context used by the photo
    // helpers, and a scope that outlives individual clicks for saving and photo work.
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Same pattern as the list screen: no session means no repository, and save then returns
    // immediately.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }
    // The note schema starts from the cached copy, so the form can render before the network
    // answers.
    val schema = remember {
        androidx.compose.runtime.mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_report", "create"))
    }
    // Reloads the note schema for the current session. A null result keeps the cached schema
    // rather than wiping it.
    androidx.compose.runtime.LaunchedEffect(store.session) {
        store.session?.let { s ->
            val cap = store.hasCapability("forms.schema.expense_report")
            // The capability flag is passed through to ServerFormSchemaStore.load along with the
            // session, form name and action.
            schema.value = ServerFormSchemaStore.load(s, "expense_report", "create", cap) ?: schema.value
        }
    }
    // Snapshot of the current schema, read by every label, clip and editable check below.
    val sc = schema.value
    // The line schema only feeds the description length limit used when receipts become lines.
    val lineSchema = remember {
        androidx.compose.runtime.mutableStateOf(ServerFormSchemaStore.cached(store.session, "expense_line", "create"))
    }
    androidx.compose.runtime.LaunchedEffect(store.session) {
        // Unlike the note schema, the line schema is fetched only when nothing was cached.
        store.session?.let { s ->
            if (lineSchema.value == null) {
                val cap = store.hasCapability("forms.schema.expense_line")
                lineSchema.value = ServerFormSchemaStore.load(s, "expense_line", "create", cap)
            }
        }
    }

    // Holders are kept as MutableState objects, not only delegated vars, because
    // expenseNewSheetSave receives and writes them from its coroutine.
    val titleState = remember { androidx.compose.runtime.mutableStateOf(ExpenseReportForm.initialTitle(sc, java.time.LocalDate.now())) }
    var title by titleState
    // Set by the first edit of the title field; from then on schema updates no longer overwrite
    // what the user typed.
    var titleTouched by remember { androidx.compose.runtime.mutableStateOf(false) }
    // Re-seeds the default title when the schema or its version changes, using today's date,
    // unless the user has already edited it.
    androidx.compose.runtime.LaunchedEffect(sc?.version, sc) {
        if (sc != null && !titleTouched) title = ExpenseReportForm.initialTitle(sc, java.time.LocalDate.now())
    }
    val notesState = remember { androidx.compose.runtime.mutableStateOf("") }
    var notes by notesState
    // Attachments are stored as (id, label) pairs; only the id is sent when the note is created.
    val affaireState = remember { androidx.compose.runtime.mutableStateOf<Pair<Long, String>?>(null) }
    var affaire by affaireState
    val customerState = remember { androidx.compose.runtime.mutableStateOf<Pair<Long, String>?>(null) }
    var customer by customerState
    val savingState = remember { androidx.compose.runtime.mutableStateOf(false) }
    var saving by savingState
    // Progression après création, affichée sous le formulaire ; la feuille reste ouverte.
    // Une fois la note créée, « Créer » devient « Ajouter les tickets » ; le header ferme.
    val progressState = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Progress text of the line loop in expenseNewSheetSave; when null, the draft reminder is
    // shown instead.
    var progress by progressState
    val errorState = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var error by errorState
    val fieldErrsState = remember { androidx.compose.runtime.mutableStateOf(FormFieldErrors()) }
    // Per-field errors, from local validation or from a failed create call.
    var fieldErrs by fieldErrsState
    // Current field values keyed by field name, passed both to error lookups and to
    // expenseNewSheetSave on each recomposition.
    val watchedNew = mapOf(
        "title" to title,
        "notes" to notes,
        "affaire_id" to affaire?.first,
        "customer_id" to customer?.first,
    )
    // Tickets en attente d'envoi, rejoués après la création.
    val pendingReceipts = remember { androidx.compose.runtime.mutableStateListOf<PendingReceipt>() }
    // La note créée (détail complet).
    val createdExpenseState = remember { androidx.compose.runtime.mutableStateOf<ExpenseDetail?>(null) }
    // Set right after the note is created, so a second press reuses the note instead of creating
    // another, and the button text changes to "Ajouter les tickets".
    var createdExpense by createdExpenseState
    // Dernier ExpenseDetail connu, gardé pour pouvoir livrer la note à la fermeture.
    val lastDetailState = remember { androidx.compose.runtime.mutableStateOf<ExpenseDetail?>(null) }
    // Updated after the receipt loop with the detail returned by the last successful addLine; null
    // until then.
    var lastDetail by lastDetailState
    // The sheet's dismiss request and the close button both go through here. onCreated returns
    // Unit, which is not null, so onDismiss runs only when no note exists yet.
    val doClose = {
        // Une note déjà créée est livrée à la fermeture ; sinon la feuille est simplement fermée.
        (lastDetail ?: createdExpense)?.let { onCreated(it) } ?: onDismiss()
    }
    // Fichier privé cible de la prise de vue caméra ; effacé après résultat.
    val cameraFile = rememberSaveable { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }
    // Photo en cours de préparation (lecture + compression) : le bouton affiche une progression.
    val preparingPhoto = remember { androidx.compose.runtime.mutableStateOf(false) }

    // Gallery picker allowing several images. An empty list means the user cancelled, and nothing
    // is done.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        // Lecture et compression hors du thread UI, une image après l'autre.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Photo preparation runs in the sheet scope and shares the pending list, preparing flag,
        // error holder and line schema with the rest of the sheet.
        scope.launch { addGalleryPhotos(uris, context, scope, pendingReceipts, preparingPhoto, errorState, lineSchema) }
    }
    // Camera capture writes into the file held by cameraFile; the callback receives only whether a
    // picture was taken.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        // Le fichier privé n'est libéré qu'après l'ajout ou l'échec.
        val file = cameraFile.value
        // The target is cleared before the result is handled, so a later capture never sees a
        // stale path.
        cameraFile.value = null
        // On a cancelled or failed capture the private file is deleted right away; on success it
        // is handed to addCameraPhoto.
        if (taken && file != null) scope.launch { addCameraPhoto(file, scope, pendingReceipts, preparingPhoto, errorState, lineSchema) }
        else file?.delete()
    }
    // Creation is blocked while a save is running, while a photo is being prepared, or when the
    // schema does not allow submission; expenseNewSheetSave checks this flag again.
    val canCreate = !saving && !preparingPhoto.value &&
        ExpenseReportForm.canSubmit(sc)

    // Création de la note en brouillon, puis une ligne par ticket en attente (expenseNewSheetSave).
    fun save() = expenseNewSheetSave(
        repo, canCreate, sc, scope, titleState, notesState, affaireState, customerState, watchedNew,
        fieldErrsState, errorState, pendingReceipts, onCreated, store, savingState, createdExpenseState,
        lastDetailState, progressState, lineSchema,
    )

    // skipPartiallyExpanded opens the sheet fully; dismissing it goes through doClose, so a
    // created note is still delivered.
    KrmModalBottomSheet(onDismissRequest = doClose, sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = com.renmefen.mobile.ui.theme.KrmTheme.pageBackground) {
        // System bar and keyboard insets keep the button above the navigation bar and the IME.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed header row, outside the scrolling area, so the close button stays reachable.
            Row(
                Modifier.fillMaxWidth().padding(start = com.renmefen.mobile.ui.theme.KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) pushes the close button to the right edge.
                Text("Nouvelle note de frais", Modifier.weight(1f), color = com.renmefen.mobile.ui.theme.KrmTheme.Gray.g900, style = com.renmefen.mobile.ui.theme.KrmTheme.font(17, FontWeight.Bold))
                // Filet de sécurité : même une fois créée, on peut toujours fermer la feuille.
                IconButton(onClick = doClose) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
            }
            // Body is capped at 620 dp and scrolls inside the sheet.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(com.renmefen.mobile.ui.theme.KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(com.renmefen.mobile.ui.theme.KrmTheme.spacing),
            ) {
            // Error banner from local validation, photo preparation, creation failure or the
            // per-receipt summary.
            error?.let { KrmErrorBanner(it) }

            // Tickets : zone intégrée au formulaire (devant le titre), stockés localement
            // jusqu'à la création de la note, puis envoyés comme annexes.
            KrmCard(padding = 12.dp, content = {
                ExpenseNewSheetColumnContent(pendingReceipts, preparingPhoto, context, takePhoto, picker, cameraFile)
            })

            // Every edit is clipped by ExpenseReportForm.clip with the field key, and each edit
            // marks the title as touched; the field is disabled when the schema marks it
            // read-only.
            KrmTextField(ExpenseReportForm.titleLabel(sc), title,
                { title = ExpenseReportForm.clip(sc, "title", title, it); titleTouched = true },
                placeholder = "Ex. Déplacement client septembre", capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next, enabled = ExpenseReportForm.editable(sc, "title"))
            // Error text for the title, looked up from the current field errors with the watched
            // values.
            FieldErrorText(fieldErrs.message("title", watchedNew))
            // Multi-line notes, up to 3 visible lines, with the same clip and editable rules under
            // the "notes" key.
            KrmTextField(ExpenseReportForm.notesLabel(sc), notes,
                { notes = ExpenseReportForm.clip(sc, "notes", notes, it) },
                placeholder = "Contexte, commentaire…", capitalization = KeyboardCapitalization.Sentences, singleLine = false, maxLines = 3, enabled = ExpenseReportForm.editable(sc, "notes"))
            // Error text for the notes field.
            FieldErrorText(fieldErrs.message("notes", watchedNew))

            // Rattachements affaire/client.
            ExpenseLinkFields(
                schema = sc,
                affaire = affaire,
                customer = customer,
                onAffaire = { affaire = it },
                onCustomer = { customer = it },
                errorOf = { fieldErrs.message(it, watchedNew) },
            )

            // Explains a permanently disabled button when the schema does not allow submission.
            if (!ExpenseReportForm.canSubmit(sc)) Text("Votre compte ne permet pas de créer une note de frais.", color = com.renmefen.mobile.ui.theme.KrmTheme.warning, style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont)

            // Le statut guide l'étape : progression après création, sinon rappel du brouillon.
            Text(
                progress ?: "La note est créée en brouillon : ajoutez/corrigez ses lignes de frais, puis soumettez-la.",
                color = if (progress != null) krmPrimary else com.renmefen.mobile.ui.theme.KrmTheme.Gray.g500,
                style = com.renmefen.mobile.ui.theme.KrmTheme.captionFont,
            )
            // Label order matters: "Création…" while saving wins over "Ajouter les tickets", which
            // is shown once a note exists, for retrying the remaining receipts.
            KrmPrimaryButton(
                text = when {
                    // Shown for the whole save, including the per-receipt loop.
                    saving -> "Création…"
                    // Once the note exists, a press only retries the receipts still in the pending
                    // list.
                    createdExpense != null -> "Ajouter les tickets"
                    else -> "Créer la note"
                },
                icon = Icons.Filled.Add,
                loading = saving,
                enabled = canCreate,
                onClick = { save() },
            )
            // Extra space below the button inside the scrolling area.
            Spacer(Modifier.height(16.dp))
        }
        }
    }
}

// Enregistrement de la feuille « nouvelle note de frais » : validation du formulaire,
// création de la note, puis ajout de chaque ticket en attente comme ligne.
internal fun expenseNewSheetSave(
    repo: ExpenseRepository?,
    canSave: Boolean,
    sc: ServerFormSchema?,
    scope: CoroutineScope,
    title: MutableState<String>,
    notes: MutableState<String>,
    affaire: MutableState<Pair<Long, String>?>,
    customer: MutableState<Pair<Long, String>?>,
    watched: Map<String, Any?>,
    fieldErrs: MutableState<FormFieldErrors>,
    error: MutableState<String?>,
    pending: SnapshotStateList<PendingReceipt>,
    onCreated: (ExpenseDetail) -> Unit,
    store: AuthStore,
    saving: MutableState<Boolean>,
    createdNote: MutableState<ExpenseDetail?>,
    lastDetail: MutableState<ExpenseDetail?>,
    progress: MutableState<String?>,
    lineSchema: MutableState<ServerFormSchema?>,
) {
    // No repository means no session, so nothing happens.
    val r = repo ?: return
    // Guards against calls while saving or preparing a photo, or when the schema forbids creation.
    if (!canSave) return
    // Validation locale avant tout appel réseau.
    val local = ExpenseReportForm.issues(
        sc, title.value, notes.value,
    )
    // Local issues stop the save before any network call: they are mapped to field errors and
    // summarised in the banner.
    if (local.isNotEmpty()) {
        fieldErrs.value = FormFieldErrors.local(local, watched)
        error.value = fieldErrs.value.banner(FormFieldKeys.EXPENSE_REPORT)
        return
    }
    // Enregistrement de la note (une seule fois), puis rattachement de chaque
    // ticket en attente en ligne. Plusieurs tickets -> plusieurs lignes.
    scope.launch {
        // Field errors and the banner are reset at the start of each attempt.
        saving.value = true; error.value = null; fieldErrs.value = FormFieldErrors()
        // The outer catch mainly covers note creation, because the category fetch, scans and
        // addLine calls handle their own failures.
        try {
            // The note is created only once: also stores it immediately, so even if a later step
            // throws, the next attempt skips creation.
            val note = createdNote.value ?: r.create(
                ExpenseReportForm.body(
                    sc, title.value, notes.value,
                    affaire.value?.first, customer.value?.first,
                )
            ).also { createdNote.value = it }
            // Without queued receipts the sheet finishes at once, preferring a newer detail from
            // an earlier receipt pass.
            if (pending.isEmpty()) {
                onCreated(lastDetail.value ?: note)
            } else {
                // Les tickets ajoutés sont retirés de la liste : un nouvel essai
                // ne les renvoie pas.
                val categories = runCatching { r.categories().items ?: emptyList() }.getOrDefault(emptyList())
                // Category choice: the first with isMileage == true, otherwise the first category,
                // otherwise none. A failed category fetch counts as an empty list, so a null id is
                // passed.
                val mileage = categories.firstOrNull { it.isMileage == true }
                    ?: categories.firstOrNull()
                // Tracks the newest detail; each successful addLine replaces it.
                var current = lastDetail.value ?: note
                // Positions are 1-based, matching the progress counter shown to the user.
                val failed = mutableListOf<Pair<Int, String>>() // (position, message lisible)
                // 1-based positions of receipts whose amount could not be read.
                val unread = mutableListOf<Int>() // montant non lu par l'IA
                // Receipts added successfully; they are removed only after the loop.
                val done = mutableListOf<PendingReceipt>()
                // The loop iterates over a copy, so removing finished receipts afterwards cannot
                // disturb the iteration.
                val snapshot = pending.toList()
                // Example: with three receipts, the second pass shows "(2/3)".
                snapshot.forEachIndexed { i, receipt ->
                    progress.value = "Analyse et création des lignes… (${i + 1}/${snapshot.size})"
                    // A receipt is scanned at most once, and never when the user typed a manual
                    // value. scanned is set even when the scan fails and leaves null, so a retry
                    // does not call the scanner again.
                    if (!receipt.scanned && receipt.manual.isBlank()) {
                        // Scan failures are swallowed and leave scan null.
                        receipt.scan = runCatching { r.scanReceipt(receipt.bytes) }.getOrNull()
                        // Marked scanned whatever the scan returned.
                        receipt.scanned = true
                    }
                    // ExpenseTicketLines.fields builds the line from the position, today's date,
                    // the scan result, the manual text, the chosen category id and the line
                    // schema's description limit.
                    val fields = ExpenseTicketLines.fields(
                        i, LocalDate.now(), receipt.scan,
                        receipt.manual, mileage?.id,
                        // Référentiel : la limite vient du schéma serveur des lignes.
                        ExpenseLineForm.descriptionMax(
                            lineSchema.value,
                        ),
                    )
                    // A null result means no usable amount: the receipt stays queued with a
                    // message asking for manual entry.
                    if (fields == null) {
                        // Montant non lu : l'utilisateur le saisit à la main.
                        unread += i + 1
                        // The problem message is stored on the receipt itself, so it stays with
                        // that receipt while it remains queued.
                        receipt.problem = "Montant non lu par l'IA : saisissez-le."
                    } else {
                        // Each line is sent separately; one failure does not stop the remaining
                        // receipts.
                        try {
                            // The line is added to the note together with the receipt's image
                            // bytes.
                            current = r.addLine(note.id, fields, receipt.bytes)
                            // Only receipts whose line was accepted are collected for removal.
                            done += receipt
                        } catch (e: Exception) {
                            // The readable message goes both to the summary and onto the receipt.
                            val message = store.errorText(e)
                            // Stores the 1-based position with the readable message for the
                            // summary.
                            failed += (i + 1) to message
                            // The failed receipt keeps its problem message while it stays queued.
                            receipt.problem = message
                        }
                    }
                }
                // Example: receipt 1 added, receipt 2 unread, receipt 3 rejected, so receipts 2
                // and 3 stay queued and the next press retries only them on the same note.
                pending.removeAll(done)
                // Kept even on partial failure, so closing the sheet delivers the note with the
                // lines added so far.
                lastDetail.value = current
                // A non-null summary is shown as the error and the sheet stays open; with no
                // unread or failed receipts, the sheet finishes with the latest detail.
                ExpenseTicketLines.summary(failed, unread)?.let {
                    error.value = it
                } ?: onCreated(current)
            }
        } catch (e: Exception) {
            // Server errors from creation are mapped onto fields using the watched values, and the
            // banner falls back to the store's error text.
            fieldErrs.value = FormFieldErrors.of(e, watched)
            // The banner is built from the mapped field errors, with the store's error text as
            // fallback.
            error.value = fieldErrs.value.banner(FormFieldKeys.EXPENSE_REPORT, store.errorText(e))
        }
        // Runs after both the success and error paths, re-enabling the button and restoring the
        // draft reminder text.
        saving.value = false; progress.value = null
    }
}
