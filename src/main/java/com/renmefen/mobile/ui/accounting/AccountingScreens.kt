/*
 * Renders the accounting module as Compose screens backed by AccountingRepository.
 * AccountingScreen builds the repository from the current session and switches between the
 * dashboard, entries, balance and VAT tabs, while LedgerScreen shows one account reached from the
 * balance. Each tab keeps its own data, error and loading state and fetches in a LaunchedEffect
 * keyed on the repository and its filters. Entry rows open EntrySheet, whose actions call the
 * repository and then hand control back through onDone so the owning tab reloads. Creating an
 * entry goes through AccountingEntryFormSheet, whose onCreated selects the entries tab and bumps a
 * reload key.
 */
package com.renmefen.mobile.ui.accounting

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmInfoRow
import com.renmefen.mobile.ui.components.KrmLoadMore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSection
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.components.KrmTabItem
import com.renmefen.mobile.ui.components.KrmTabRow
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.shell.popBack
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// === Comptabilité ==========================================================
// Synthèse (KPI par période), écritures (comptabiliser, valider, extourner, supprimer),
// balance, TVA (CA3), grand livre d'un compte et saisie d'une écriture manuelle.

/** Montant en euros au format français ; « — » quand il manque. */
internal fun eur(v: Double?): String = v?.let { String.format(Locale.FRANCE, "%,.2f €", it) } ?: "—"

/** Libellé client d'un statut d'écriture. */
private fun entryStatusLabel(s: String?): String? = when (s) {
    // Null and empty both give null, so the badge gets no label; any unknown status is shown with
    // its first letter capitalised, e.g. "archived" becomes "Archived".
    null, "" -> null
    "draft" -> "Brouillon"
    "posted" -> "Comptabilisée"
    "validated" -> "Validée"
    "reversed" -> "Extournée"
    else -> s.replaceFirstChar { it.uppercase() }
}

/**
 * Each pair is the value sent to the dashboard query and the label shown on the segmented control;
 * "mois" is also the dashboard's default period.
 */
private val PERIODS = listOf("mois" to "Mois", "trimestre" to "Trimestre", "annee" to "Année")

/** Tuile d'indicateur : libellé, valeur (teinte [accent]) et sous-ligne optionnelle. */
@Composable
internal fun Tile(modifier: Modifier, label: String, value: String, sub: String? = null, accent: Color = KrmTheme.Gray.g900) {
    // The 12dp padding keeps the tile compact.
    KrmCard(modifier, padding = 12.dp) {
        Text(label, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        // The value is limited to one line, whatever its length.
        Text(value, style = KrmTheme.font(17, FontWeight.Bold), color = accent, maxLines = 1)
        // When sub is null, the sub-line is left out entirely rather than drawn as empty text.
        sub?.let { Text(it, style = KrmTheme.font(11), color = KrmTheme.Gray.g500) }
    }
}

/** Écran d'entrée du module : onglets Synthèse, Écritures, Balance et TVA. */
@Composable
fun AccountingScreen(nav: NavController) {
    // The auth store comes from the composition local, so the repository follows the signed-in
    // session.
    val store = LocalAuthStore.current
    // Rebuilt only when the session object changes; with no session it is null, and only the
    // header and tabs are drawn.
    val repo = remember(store.session) { store.session?.let { AccountingRepository(it) } }
    // Saveable, so the selected tab survives recreation; indices 0 to 3 follow the order of the
    // tab row.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Shows or hides the new-entry form sheet; it uses plain remember, so an open form is not
    // restored after recreation.
    var creating by remember { mutableStateOf(false) }
    // Incrémenté après une création : la liste des écritures se recharge.
    var reloadKey by remember { mutableStateOf(0) }

    KrmScaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }, containerColor = krmPrimary, contentColor = Color.White) {
                Icon(Icons.Filled.Add, contentDescription = "Nouvelle écriture")
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            KrmPageHeader(icon = Icons.Filled.AccountBalance, title = "Comptabilité")
            KrmTabRow(listOf(KrmTabItem("Synthèse"), KrmTabItem("Écritures"), KrmTabItem("Balance"), KrmTabItem("TVA")), tab) { tab = it }
            // Early return from the Column lambda: without a repository, no tab body is composed.
            val r = repo ?: return@Column
            when (tab) {
                0 -> DashboardTab(r)
                1 -> EntriesTab(r, reloadKey)
                // The account code is URI-encoded so it stays a single route segment, e.g. "411 A"
                // becomes "411%20A".
                2 -> BalanceTab(r) { code -> nav.navigate("accounting_ledger/${Uri.encode(code)}") }
                else -> VatTab(r)
            }
        }
    }
    // On success the sheet closes, the entries tab is selected and reloadKey increases, which
    // restarts the EntriesTab effect and fetches page 1.
    if (creating) AccountingEntryFormSheet(onDismiss = { creating = false }, onCreated = { creating = false; tab = 1; reloadKey++ })
}

/**
 * Dashboard tab: fetches KPIs and recent entries for the selected period, and fetches them again
 * when the period changes or an entry action succeeds.
 */
@Composable
private fun DashboardTab(repo: AccountingRepository) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    var periode by rememberSaveable { mutableStateOf("mois") }
    // Held as a MutableState object rather than a delegated var so the state itself can be passed
    // to DashboardKpis.
    val data = remember { mutableStateOf<AcctDashboard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The entry whose sheet is open; null means no sheet is shown.
    var open by remember { mutableStateOf<AcctEntry?>(null) }
    // Clears the previous error first; on failure the last loaded data is kept, so the banner
    // appears above the older figures instead of replacing them.
    suspend fun load() {
        error = null
        try { data.value = repo.dashboard(periode) } catch (e: Exception) { error = store.errorText(e) }
    }
    // Keyed on repo and period: choosing another period cancels a running load and starts a new
    // one.
    LaunchedEffect(repo, periode) { load() }

    val d = data.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { KrmSegmented(PERIODS, periode, onSelect = { periode = it }) }
        error?.let { item { KrmErrorBanner(it) } }
        // The spinner shows only while there is neither data nor an error; an error with no data
        // leaves only the banner.
        if (d == null) { if (error == null) item { KrmLoading() } }
        else {
            d.kpis?.let { k -> item { DashboardKpis(k, data) } }
            val recent = d.recent.orEmpty()
            if (recent.isNotEmpty()) {
                item { Text("Dernières écritures", style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900) }
                // Rows are keyed by entry id.
                items(recent, key = { it.id }) { e -> EntryRow(e) { open = e } }
            }
        }
    }
    // When an action in the sheet succeeds, the sheet closes and load runs again in this tab's
    // scope, so the KPIs and recent list reflect the change.
    open?.let { e -> EntrySheet(repo, e, onDismiss = { open = null }) { open = null; scope.launch { load() } } }
}

/** Ligne d'écriture : numéro, journal, date, libellé, total et statut. */
@Composable
private fun EntryRow(e: AcctEntry, onClick: () -> Unit) {
    KrmCard(onClick = onClick, padding = 12.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(e.label ?: "Écriture", style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Missing parts are dropped before joining, so an entry with no journal code shows
                // only its number and date separated by " · ".
                Text(listOfNotNull(e.entryNumber, e.journalCode, e.entryDate).joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The debit total stands for the entry amount, in French format with a decimal
                // comma; a missing total shows eur's dash.
                Text(eur(e.totalDebit), style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                // The raw status drives the badge style, while the mapped label is its text.
                KrmBadge(e.status, entryStatusLabel(e.status))
            }
        }
    }
}

/**
 * Feuille d'une écriture : ses lignes puis les actions permises. Un brouillon se comptabilise
 * ou se supprime ; une écriture comptabilisée se valide ou s'extourne (motif facultatif).
 */
@Composable
private fun EntrySheet(repo: AccountingRepository, e: AcctEntry, onDismiss: () -> Unit, onDone: () -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Shared by every button: while true, primary buttons show loading and secondary ones are
    // disabled.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set by Extourner to reveal the reason field and the confirmation button; it does not call
    // the repository itself.
    var reversing by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    // Runs one action. It clears the error, awaits block and calls onDone only on success. On
    // failure it shows the error and leaves the sheet open. busy is reset in both cases.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy = true; error = null
            try { block(); onDone() } catch (ex: Exception) { error = store.errorText(ex) }
            busy = false
        }
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Prefers the journal name over its code, unlike EntryRow, which shows only the code.
            Text(listOfNotNull(e.entryNumber, e.journalName ?: e.journalCode, e.entryDate).joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            Text(e.label ?: "Écriture", style = KrmTheme.font(17, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
            // The card adds no padding, leaving the inner spacing to EntrySheetLine.
            KrmCard(padding = 0.dp) { EntrySheetLine(e) }
            error?.let { KrmErrorBanner(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Drafts offer deletion and posting. Every other status offers reversal, and only
                // "posted" also offers validation.
                if (e.status == "draft") {
                    KrmSecondaryButton("Supprimer", Modifier.weight(1f), enabled = !busy, accent = KrmTheme.danger) { run { repo.delete(e.id) } }
                    // Posting goes through postEntry instead of a direct repository call; like the
                    // other actions, it runs inside run.
                    KrmPrimaryButton("Comptabiliser", Modifier.weight(1f), loading = busy) { run { postEntry(repo, e) } }
                } else {
                    KrmSecondaryButton("Extourner", Modifier.weight(1f), enabled = !busy) { reversing = true }
                    if (e.status == "posted") KrmPrimaryButton("Valider", Modifier.weight(1f), loading = busy) { run { repo.validate(e.id) } }
                }
            }
            if (reversing) {
                // The reason is optional; an empty field is passed to reverse as an empty string.
                KrmTextField("Motif de l'extourne", reason, { reason = it }, placeholder = "Facultatif")
                // The reversal request is sent only from this confirmation button.
                KrmPrimaryButton("Confirmer l'extourne", Modifier.fillMaxWidth(), loading = busy) { run { repo.reverse(e.id, reason) } }
            }
        }
    }
}

/**
 * Entries tab: a paged list filtered by search text, status and journal. The filters are saved
 * across recreation, while the rows are fetched again from the server.
 */
@Composable
private fun EntriesTab(repo: AccountingRepository, reloadKey: Int) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    var search by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    var journalId by rememberSaveable { mutableStateOf<Long?>(null) }
    // A snapshot state list, so clearing and refilling it in place recomposes the LazyColumn.
    val items = remember { mutableStateListOf<AcctEntry>() }
    // Filled from each entries response for the chip row; if a response omits journals, the last
    // ones received are kept.
    var journals by remember { mutableStateOf<List<AcctJournal>>(emptyList()) }
    // page and lastPage come from the response meta; "load more" is offered while page < lastPage.
    var page by remember { mutableStateOf(1) }
    var lastPage by remember { mutableStateOf(1) }
    // Total count, null when the server sends none; it is passed to KrmLoadMore.
    var total by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<AcctEntry?>(null) }

    // Sans `append`, la page remplace la liste ; avec, elle s'ajoute (dédoublonnée par id).
    suspend fun load(target: Int, append: Boolean = false) {
        // Appending shows the footer spinner. A fresh load raises the full spinner only when the
        // list is empty, so a reload keeps the old rows visible until they are replaced.
        if (append) loadingMore = true else loading = items.isEmpty()
        error = null
        // Snapshot of the filters at request time, compared once the response arrives.
        val sent = listOf(journalId, status, search)
        try {
            // The two nulls fill parameters this tab never sets; target is the page number.
            val res = repo.entries(journalId, status, search, null, null, target)
            // A page requested under filters that have since changed is dropped; the reload for the
            // new filters clears the flags.
            if (append && sent != listOf(journalId, status, search)) return
            // On append, the new page goes after the existing rows and duplicate ids are dropped:
            // rows 1–20 plus a page holding 20–40 give 1–40, with row 20 once. Otherwise the page
            // replaces everything.
            val next = if (append) (items + res.items.orEmpty()).distinctBy { it.id } else res.items.orEmpty()
            // Cleared and refilled in place, so the remembered list instance stays the same.
            items.clear(); items.addAll(next)
            res.journals?.let { journals = it }
            // Falls back to the requested page when meta is missing; lastPage then equals page,
            // which hides "load more".
            page = res.meta?.currentPage ?: target
            lastPage = res.meta?.lastPage ?: page
            total = res.meta?.total
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { error = store.errorText(e) }
        loading = false; loadingMore = false
    }
    // Any filter change or reloadKey bump restarts this effect and cancels a pending delay or
    // request.
    LaunchedEffect(repo, search, status, journalId, reloadKey) {
        // Only non-empty searches are debounced, so clearing the search reloads at once.
        if (search.isNotEmpty()) delay(store.runtime.searchDebounce)
        // Always starts again from page 1 and replaces the list.
        load(1)
    }

    Column(Modifier.fillMaxSize()) {
        KrmSearchBar(search, { search = it }, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp), "N°, libellé…")
        KrmSegmented(listOf("" to "Toutes", "draft" to "Brouillons", "posted" to "Comptabilisées"), status, Modifier.padding(horizontal = KrmTheme.spacing), onSelect = { status = it })
        // The chip row appears only once some journals have been received.
        if (journals.isNotEmpty()) LazyRow(contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item { KrmChip("Tous journaux", journalId == null) { journalId = null } }
            // Tapping the selected journal again clears the filter; a journal with neither code
            // nor name is labelled by its id, e.g. "#7".
            items(journals, key = { it.id }) { j -> KrmChip(j.code ?: j.name ?: "#${j.id}", journalId == j.id) { journalId = if (journalId == j.id) null else j.id } }
        }
        error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
        when {
            // Full spinner only for a load that has no rows to show yet.
            loading && items.isEmpty() -> KrmLoading()
            items.isEmpty() -> Text("Aucune écriture.", color = KrmTheme.Gray.g500, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(32.dp))
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(items, key = { it.id }) { e -> EntryRow(e) { open = e } }
                item {
                    KrmLoadMore(
                        hasMore = page < lastPage, loadingMore = loadingMore, loadedCount = items.size, total = total,
                        label = "écritures", onLoadMore = { scope.launch { load(page + 1, append = true) } },
                    )
                }
            }
        }
    }
    // After a successful action the list reloads from page 1, replacing any extra pages loaded
    // before.
    open?.let { e -> EntrySheet(repo, e, onDismiss = { open = null }) { open = null; scope.launch { load(1) } } }
}

/** Balance générale ; un compte touché ouvre son grand livre. */
@Composable
private fun BalanceTab(repo: AccountingRepository, onAccount: (String) -> Unit) {
    val store = LocalAuthStore.current
    var data by remember { mutableStateOf<AcctBalance?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Loaded each time the tab enters composition or the repository changes; the error is shown as
    // text.
    LaunchedEffect(repo) {
        try { data = repo.balance() } catch (e: Exception) { error = store.errorText(e) }
    }
    val d = data
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { item { KrmErrorBanner(it) } }
        if (d == null) { if (error == null) item { KrmLoading() } }
        else {
            item {
                KrmCard {
                    d.fiscalYear?.label?.let { Text("Exercice $it", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
                    KrmInfoRow("Total débit", eur(d.totalDebit))
                    KrmInfoRow("Total crédit", eur(d.totalCredit))
                    // Shown only when the server sends the flag: true in the success colour, false
                    // in the danger colour.
                    d.balanced?.let { Text(if (it) "Balance équilibrée" else "Balance déséquilibrée", color = if (it) KrmTheme.success else KrmTheme.danger, style = KrmTheme.font(13, FontWeight.SemiBold)) }
                }
            }
            // Accounts without a code get no click handler, so they cannot open a ledger.
            items(d.accounts.orEmpty()) { a ->
                KrmCard(onClick = a.code?.let { c -> { onAccount(c) } }, padding = 12.dp) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Trimmed so that a missing code or name leaves no stray space.
                            Text("${a.code.orEmpty()} ${a.name.orEmpty()}".trim(), style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("D ${eur(a.debit)} · C ${eur(a.credit)}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        }
                        Text(eur(a.balance), style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                    }
                }
            }
        }
    }
}

/**
 * Charge la TVA (CA3 et guide) avec le report saisi ([report]) et les acomptes versés ;
 * un texte d'acomptes illisible part comme null.
 */
internal suspend fun vatTabLoad(
    repo: AccountingRepository, store: com.renmefen.mobile.data.AuthStore, acomptesInput: androidx.compose.runtime.MutableState<String>,
    data: androidx.compose.runtime.MutableState<AcctVat?>, reportOverride: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>, loaded: androidx.compose.runtime.MutableState<Boolean>, report: Double?,
) {
    // The error is cleared before the call; loaded becomes true afterwards in both outcomes, which
    // hides the spinner.
    error.value = null
    // Commas become dots so French input parses: "125,50" is sent as 125.5, while "1 250,50"
    // contains a space and is sent as null.
    try { data.value = repo.vat(report, acomptesInput.value.replace(',', '.').toDoubleOrNull()) }
    catch (e: Exception) { error.value = store.errorText(e) }
    loaded.value = true
}

/**
 * VAT tab: shows the CA3 figures and the guide from the repository, plus a form to recompute with
 * a credit carry-over and the instalments already paid.
 */
@Composable
private fun VatTab(repo: AccountingRepository) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Kept as raw MutableState objects because vatTabLoad and vatTabReload take the states
    // themselves and write into them.
    val reportOverride = remember { mutableStateOf("") }
    val acomptesInput = remember { mutableStateOf("") }
    val data = remember { mutableStateOf<AcctVat?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loaded = remember { mutableStateOf(false) }
    // The first load sends no carry-over, and the instalment field is still empty, so it also goes
    // as null.
    LaunchedEffect(repo) { vatTabLoad(repo, store, acomptesInput, data, reportOverride, error, loaded, null) }

    val v = data.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        error.value?.let { item { KrmErrorBanner(it) } }
        // The spinner shows only until loaded becomes true.
        if (!loaded.value) item { KrmLoading() }
        // The CA3 section appears only when the response includes ca3.
        v?.ca3?.let { c ->
            item {
                KrmSection("Déclaration CA3") {
                    // The basis is appended to the year label when present: label X with basis Y
                    // reads "Exercice X · Y".
                    v.fiscalYear?.label?.let { Text("Exercice $it${v.basis?.let { b -> " · $b" } ?: ""}", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
                    KrmInfoRow("CA comptable", eur(c.caTotal))
                    KrmInfoRow("TVA collectée", eur(c.collectee))
                    KrmInfoRow("TVA déductible", eur(c.deductible))
                    KrmInfoRow("TVA intracom. due", eur(c.intracom))
                    KrmInfoRow("Solde à payer", eur(c.aPayer))
                    KrmInfoRow("Crédit de TVA", eur(c.credit))
                }
            }
        }
        v?.guide?.let { g ->
            item {
                KrmSection("Guide") {
                    g.exigibilityHint?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600) }
                    // The label is trimmed, so a missing period reads just "Déclaration"; the
                    // value joins status and declaration time, and either may be absent.
                    g.declaration?.let { dcl -> KrmInfoRow("Déclaration ${dcl.period.orEmpty()}".trim(), listOfNotNull(dcl.status, dcl.declaredAt).joinToString(" · ")) }
                    g.plan?.let { p ->
                        p.label?.let { Text(it, style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900) }
                        p.lines.orEmpty().forEach { l ->
                            KrmInfoRow(listOfNotNull(l.code, l.label).joinToString(" "), eur(l.amount))
                        }
                        KrmInfoRow("À payer", eur(p.due))
                        KrmInfoRow("Crédit", eur(p.credit))
                        // The carry-over row appears only when there is an amount; its source is
                        // added in brackets when given.
                        p.report?.let { KrmInfoRow("Report${p.reportFrom?.let { f -> " ($f)" } ?: ""}", eur(it)) }
                        p.acomptes?.let { KrmInfoRow("Acomptes", eur(it)) }
                        p.nextLabel?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
                        p.action?.let { a ->
                            a.headline?.let { Text(it, style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900) }
                            a.summary?.let { Text(it, style = KrmTheme.font(13), color = KrmTheme.Gray.g700) }
                            // Steps are numbered from 1.
                            a.steps.orEmpty().forEachIndexed { i, s -> Text("${i + 1}. $s", style = KrmTheme.font(13), color = KrmTheme.Gray.g700) }
                        }
                        p.warnings.orEmpty().forEach { Text("⚠ $it", style = KrmTheme.font(13), color = KrmTheme.warning) }
                    }
                }
            }
        }
        item {
            KrmSection("Recalcul") {
                // Free text, not parsed here; the state is handed to vatTabReload along with the
                // instalments field.
                KrmTextField("Report de crédit (€)", reportOverride.value, { reportOverride.value = it }, placeholder = "0")
                KrmTextField("Acomptes versés (€)", acomptesInput.value, { acomptesInput.value = it }, placeholder = "0,00")
                // Recomputes in the tab's scope with the current field values; the result goes
                // into the same data and error states the tab displays.
                KrmSecondaryButton("Recalculer", Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    scope.launch { vatTabReload(repo, store, reportOverride, acomptesInput, data, error, loaded) }
                }
            }
        }
    }
}

/** Grand livre d'un compte (lecture seule) : totaux puis lignes avec solde progressif. */
@Composable
fun LedgerScreen(nav: NavController, code: String) {
    val store = LocalAuthStore.current
    // As in AccountingScreen, the repository is rebuilt only when the session changes and is null
    // without one.
    val repo = remember(store.session) { store.session?.let { AccountingRepository(it) } }
    // Keyed on code, so opening another account starts from an empty ledger and shows the spinner;
    // error is not keyed this way.
    var data by remember(code) { mutableStateOf<AcctLedger?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(repo, code) {
        // Without a session nothing is fetched, and the spinner stays up.
        val r = repo ?: return@LaunchedEffect
        try { data = r.ledger(code) } catch (e: Exception) { error = store.errorText(e) }
    }
    val d = data
    // Built from the account's code and name; if that is blank or the account is missing, the
    // title falls back to "Compte" plus the route code.
    val title = d?.account?.let { "${it.code.orEmpty()} ${it.name.orEmpty()}".trim() }?.ifBlank { null } ?: "Compte $code"
    KrmScaffold(title, onBack = { nav.popBack() }) { inner ->
        LazyColumn(Modifier.fillMaxSize().padding(inner), contentPadding = PaddingValues(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            error?.let { item { KrmErrorBanner(it) } }
            if (d == null) { if (error == null) item { KrmLoading() } }
            else {
                d.message?.let { item { Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.font(13)) } }
                item {
                    KrmCard {
                        KrmInfoRow("Total débit", eur(d.totalDebit))
                        KrmInfoRow("Total crédit", eur(d.totalCredit))
                        KrmInfoRow("Solde", eur(d.balance))
                    }
                }
                items(d.lines.orEmpty()) { l ->
                    KrmCard(padding = 12.dp) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(l.label ?: "—", style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(listOfNotNull(l.entryDate, l.journalCode, l.entryNumber).joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // A line with a positive debit is shown as a debit, otherwise as a
                                // credit: debit 0 and credit 50 shows "C 50,00 €".
                                Text(if ((l.debit ?: 0.0) > 0) "D ${eur(l.debit)}" else "C ${eur(l.credit)}", style = KrmTheme.font(13, FontWeight.SemiBold), color = KrmTheme.Gray.g800)
                                // The running balance is displayed as received for each line, not
                                // summed here.
                                Text("Solde ${eur(l.running)}", style = KrmTheme.font(11), color = KrmTheme.Gray.g500)
                            }
                        }
                    }
                }
            }
        }
    }
}
