/*
 * Renders the HR screens: a paged, searchable and filterable employee directory, and an employee
 * detail view where pending leave requests can be approved or refused. A shared helper at the end
 * runs an expense review action and then reloads that list. Each screen builds an HrRepository
 * from the current session, keeps its data in remembered Compose state, and loads through a local
 * suspend `load`. In the directory, a LaunchedEffect calls `load`, and so do pull-to-refresh and
 * retry; in the detail, reconnection also calls it. In the directory, a change of search text or
 * list controls restarts a debounced first-page load, and reaching the end of the list appends the
 * next page. In the detail, the row buttons open a confirmation dialog whose confirm button calls
 * the repository and then reloads the employee.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmAvatar
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmInfiniteList
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.ListQuery
import com.renmefen.mobile.ui.components.bottomDivider
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.messaging.initials
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.DocCard
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docKvRow
import com.renmefen.mobile.ui.forms.FieldErrorText
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.expenses.ExpenseQuick
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the employee directory, with every piece of list state held in `remember`, so
 * recomposition keeps items, page and flags; only the repository is rebuilt, and only when the
 * session object changes.
 */
@Composable
fun EmployeesListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    // When there is no session the repository is null, so `load` returns at once and the `when`
    // below shows the sign-in empty state instead of a list.
    val repo = remember(store.session) { store.session?.let { HrRepository(it) } }

    // Données affichées (renseignées au chargement via `load`).
    var items by remember { mutableStateOf<List<EmployeeItem>>(emptyList()) }
    // The controls start with a status facet of "active", so the first request only asks for
    // active employees until the user changes that facet.
    val lc = rememberListControls(
        arrayOf(),
        ListQuery(mapOf("status" to listOf("active"))),
    )
    var query by remember { mutableStateOf("") }
    // Holds the last page that loaded successfully; loadMore asks for page + 1, so a failed append
    // retries the same page next time.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // Server-side count from the response meta; the header falls back to items.size when the meta
    // has no total.
    var total by remember { mutableStateOf<Int?>(null) }
    // Starts true so the first frame shows the spinner rather than the "no employee" empty state.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // Kept so the first-page effect can cancel an append still in flight; otherwise a late page 2
    // of an old search could be appended to fresh results.
    var loadMoreJob by remember { mutableStateOf<Job?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Charge la page `startPage` ; `append` ajoute les résultats à la liste au lieu de la remplacer.
    suspend fun load(startPage: Int = 1, append: Boolean = false) {
        val r = repo ?: return
        if (append) loadingMore = true else loading = true
        try {
            val res = r.employees(search = query, page = startPage, extra = lc.params())
            // Appending concatenates onto the current list, e.g. 20 items plus a second page of 20
            // gives 40; a first-page load replaces the list outright.
            items = if (append) items + res.items.orEmpty() else res.items.orEmpty()
            // Facets, sort options and meta are absorbed only from page 1, so appending later
            // pages does not reset the facet bar.
            if (startPage == 1) lc.absorb(res.facets, res.sortOptions, res.meta)
            total = res.meta?.total
            // With currentPage 2 and lastPage 5 this gives true. When the meta is null and
            // startPage is 1, the fallbacks give 1 < 1, which is false, so no more pages are
            // requested.
            hasMore = (res.meta?.currentPage ?: startPage) < (res.meta?.lastPage ?: 1)
            page = startPage
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Existing items are kept on failure, so with a non-empty list the banner appears
            // above the stale list instead of the full error state.
            error = e.message
        } finally {
            loading = false
            loadingMore = false
        }
    }

    // Chargement / rafraîchissement de la première page : déclenché à chaque fois que
    // la recherche ou ses réglages (`lc.query`) changent (debounce inclus).
    LaunchedEffect(repo, query, lc.query) {
        // Also runs on every keystroke, because the effect restarts whenever its keys change.
        loadMoreJob?.cancel()
        // Each key change cancels the previous effect during this delay, so only the text typed
        // last is sent. Clearing the search skips the delay and reloads at once.
        if (query.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }

    KrmScaffold { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            KrmPageHeader(
                icon = Icons.Filled.Badge,
                eyebrow = "Équipe",
                title = if (loading && items.isEmpty()) "Annuaire des employés"
                    else "${(total ?: items.size)} employé(s)",
                actions = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.Filled.Close, "Fermer")
                    }
                    IconButton(onClick = { nav.navigate("employees/new") }) {
                        Icon(Icons.Filled.PersonAdd, "Nouvel employé", tint = primary)
                    }
                },
            )
            KrmSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = "Rechercher (nom, matricule, e-mail)…",
                modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            )
            // Filtres par facette ; seules les valeurs de statut reçoivent un libellé traduit.
            KrmFacetBar(
                lc,
                valueLabel = { f, k -> if (f == "status") employeeStatusLabel(k) else null },
            )
            // The banner shows whenever an error is set, including above a list of stale items
            // after a failed refresh or append.
            error?.let { KrmErrorBanner(it, modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        refreshing = true
                        load()
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                val loadMore: () -> Unit = {
                    loadMoreJob = scope.launch {
                        load(startPage = page + 1, append = true)
                    }
                }
                when {
                    // Branch order matters: the session check comes first, and the spinner and
                    // error state only apply when the list is empty, so a refresh or append with
                    // items present keeps the list on screen.
                    store.session == null -> KrmEmptyState(Icons.Filled.AccountCircle, "Mon espace", "Connectez-vous pour accéder à l'annuaire des employés.")
                    loading && items.isEmpty() -> KrmLoading()
                    // The full error state appears only when there is nothing to show; retry
                    // reloads from page 1 without appending.
                    error != null && items.isEmpty() -> KrmErrorState("Impossible de charger l'annuaire.") { scope.launch { load() } }
                    items.isEmpty() -> KrmEmptyState(Icons.Filled.Badge, "Aucun employé", "Aucun membre n'a été trouvé.")
                    else -> KrmInfiniteList(items = items, loadingMore = loadingMore, hasMore = hasMore, onEndReached = loadMore) { e ->
                        KrmCard(
                            modifier = Modifier.fillMaxWidth().bottomDivider().clickable { nav.navigate("employees/${e.uuid}") },
                            padding = PaddingValues(14.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                KrmAvatar(e.name.initials())
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(e.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                                    e.email?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted) }
                                    e.position?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted) }
                                    // The badge row is skipped only for an employee with no number
                                    // whose raw status is exactly "active"; the colours below,
                                    // however, go through employeeStatusKey.
                                    if (!e.employeeNumber.isNullOrBlank() || e.status != "active") {
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            if (!e.employeeNumber.isNullOrBlank()) StatusBadge(e.employeeNumber, Color(0xFF6366F1), Color(0xFFE0E7FF))
                                            // StatusBadge draws nothing when the label is null or
                                            // blank, so an unknown status can yield an empty row.
                                            StatusBadge(employeeStatusLabel(e.status), statusFg(e.status), statusBg(e.status))
                                        }
                                    }
                                }
                                StatusBadge(typeLabel(e.employeeType), Color(0xFF6366F1), Color(0xFFE0E7FF))
                                Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.textMuted)
                            }
                        }
                    }
                }
            }
        }
    }
}

private const val REVIEW_PENDING = "pending"

/** Pastille texte colorée (matricule, statut, type) ; rien sans texte. */
@Composable
private fun StatusBadge(text: String?, fg: Color, bg: Color) {
    if (text.isNullOrBlank()) return
    Text(text, color = fg, style = KrmTheme.captionFont, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
}

/**
 * Foreground and background use the same three keys from employeeStatusKey, so each status gets a
 * matching pair; any other key falls to the neutral pair.
 */
private fun statusFg(status: String?): Color = when (employeeStatusKey(status)) {
    "active" -> Color(0xFF15803D)
    "pending" -> Color(0xFFB45309)
    "terminated" -> Color(0xFFB91C1C)
    else -> Color(0xFF4B5563)
}

private fun statusBg(status: String?): Color = when (employeeStatusKey(status)) {
    "active" -> Color(0xFFDCFCE7)
    "pending" -> Color(0xFFFEF3C7)
    "terminated" -> Color(0xFFFEE2E2)
    else -> Color(0xFFF3F4F6)
}

/** Libellé du type de contrat, tel que reçu (« cdi » → « Cdi »). */
private fun typeLabel(type: String?): String? = type?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }

/**
 * Draws one leave request card with its type, state badge, day count and date range. For pending
 * requests, when the user may decide, it adds approve and refuse buttons that report the choice
 * through onDecide. `busy` holds the id of the request being sent; while it is non-null, the
 * buttons of every row are disabled.
 */
@Composable
private fun leaveRow(r: LeaveRequest, canDecide: Boolean, busy: Long?, primary: Color, onDecide: (Boolean) -> Unit) {
    // Destructures the label and background colour returned by leaveStateBadge.
    val (st, bg) = leaveStateBadge(r.status)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = KrmTheme.Gray.g50),
        shape = RoundedCornerShape(8.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.type ?: "Congé", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(6.dp))
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .background(bg).padding(horizontal = 6.dp, vertical = 3.dp),
                ) { Text(st.uppercase(), style = KrmTheme.captionFont, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.weight(1f))
                // A null day count shows as 0; e.g. 2.0 gives "2 j" and 1.5 gives one decimal,
                // formatted in the device's default locale.
                Text("${(r.days ?: 0.0).cleanDecimal(1)} j")
            }
            // Null dates are dropped, so a single known date shows with no arrow, and with none
            // the range is empty and the caption line is skipped.
            val range = listOfNotNull(
                docFmtDate(r.startDate),
                docFmtDate(r.endDate),
            ).joinToString(" → ")
            if (range.isNotBlank()) {
                Text(range, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
            // Matches the same two pending values that leaveStateBadge labels "Attente", compared
            // in lowercase; a null status never shows buttons.
            if (canDecide && r.status?.lowercase() in listOf("pending", "pending_approval")) {
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(
                        onClick = { onDecide(true) }, enabled = busy == null,
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        modifier = Modifier.height(32.dp),
                    ) { Text(if (busy == r.id) "…" else "Approuver", fontSize = 12.sp) }
                    Button(
                        onClick = { onDecide(false) }, enabled = busy == null,
                        colors = ButtonDefaults.buttonColors(containerColor = KrmTheme.Gray.g600),
                        modifier = Modifier.height(32.dp),
                    ) { Text("Refuser", fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * Maps a leave state to a badge label and background. A null state is treated as "draft", and an
 * unknown state is shown as its lowercased raw value on a neutral grey.
 */
private fun leaveStateBadge(state: String?): Pair<String, Color> {
    val s = state?.lowercase() ?: "draft"
    return when (s) {
        "pending", "pending_approval" -> "Attente" to KrmTheme.soft(KrmTheme.warning)
        "approved", "validated" -> "Approuvé" to KrmTheme.soft(KrmTheme.success)
        "rejected", "refused" -> "Refusé" to KrmTheme.soft(KrmTheme.danger)
        else -> s to KrmTheme.Gray.g200
    }
}

/**
 * Drops the fraction when the value is within 0.001 of a whole number, e.g. 3.0004 gives "3",
 * while 2.5 with dp = 1 gives "2.5" in the default locale's format. Inside the function, the
 * parameter dp shadows the Compose unit.
 */
private fun Double.cleanDecimal(dp: Int): String {
    val v = this
    return if (kotlin.math.abs(v - kotlin.math.round(v)) < 0.001) kotlin.math.round(v).toLong().toString()
    else "%.${dp}f".format(v)
}

/**
 * Shows one employee's profile, information, leave balances, skills, rules and full leave history,
 * and lets users with "hr.manage" approve or refuse pending leaves through a confirmation dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmployeeDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    val repo = remember(store.session) { store.session?.let { HrRepository(it) } }

    // Keyed on uuid, so opening another employee starts from null instead of briefly showing the
    // previous person's data.
    var detail by remember(uuid) { mutableStateOf<EmployeeDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Id of the leave being sent to the server; null when idle. It disables the row buttons and
    // both dialog buttons.
    var busy by remember { mutableStateOf<Long?>(null) }

    // Demande de congé en cours de décision : (request, isApprove).
    var deciding by remember { mutableStateOf<Pair<LeaveRequest, Boolean>?>(null) }
    // Shared across dialog openings; a row button resets it to empty, so a previous rejection's
    // text does not carry over.
    var reason by remember { mutableStateOf("") }
    var reasonError by remember { mutableStateOf<String?>(null) }
    // Recomputed on each composition from the capability and settings; it sets the field label and
    // whether confirming a refusal needs text.
    val reasonRequired = LeaveRejectForm.required(
        store.hasCapability("hr.leaves.reject_reason"), store.settings
    )

    // Only gates whether the approve and refuse buttons are drawn on pending rows.
    val canDecide = store.can("hr.manage")

    suspend fun load() {
        // With no repository the spinner stops and the screen falls to the "d == null" error
        // state.
        val r = repo ?: run { loading = false; return }
        // On failure the previous detail is kept, so a failed refresh shows the offline caption
        // over the old data instead of the error screen.
        runCatching { r.employee(uuid) }.fold(
            onSuccess = { detail = it; error = null },
            onFailure = { error = it.message },
        )
        // Cleared in both outcomes, so a failed first load moves on to the error state rather than
        // spinning forever.
        loading = false
    }

    // A leave with no id just closes the dialog, while a missing repository leaves it open.
    // Approval ignores the reason; refusal sends the trimmed text. On success the dialog closes
    // and the employee is reloaded, so status and balances come from the server; on failure the
    // message appears under the dialog field and the dialog stays open.
    fun decide(l: LeaveRequest, approve: Boolean) {
        val id = l.id ?: run { deciding = null; return }
        val r = repo ?: return
        scope.launch {
            busy = id
            val res = runCatching { if (approve) r.approveLeave(id)
                      else r.rejectLeave(id, reason.trim()) }
            // Cleared before handling the result, so the buttons re-enable and the dialog can be
            // dismissed again.
            busy = null
            res.fold(
                onSuccess = { deciding = null; load() },
                onFailure = { reasonError = it.message },
            )
        }
    }

    // Reloads when the session-bound repository or the employee uuid changes.
    LaunchedEffect(repo, uuid) { load() }

    // Reloads the detail when the connection comes back.
    OnReconnect { load() }

    val d = detail
    // Falls back to a generic title until a detail with a name has loaded.
    val title = d?.name ?: "Employé"
    KrmScaffold(title = title, onBack = { nav.popBackStack() }) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                // Checked first, so nothing else shows during a load that sets this flag.
                // Pull-to-refresh sets refreshing instead, so content stays visible while it runs.
                loading -> KrmLoading()
                d == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    KrmErrorState(
                        message = error ?: "Employé introuvable.",
                        onRetry = { scope.launch { loading = true; load() } },
                        title = "Impossible de charger",
                    )
                }
                else -> {
                    // A detail together with an error means the last refresh failed and older data
                    // is on screen.
                    if (error != null) {
                        Text("Affichage hors-ligne — cache local", style = KrmTheme.captionFont,
                            color = primary, modifier = Modifier.padding(horizontal = 12.dp))
                    }

                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
                        modifier = Modifier.weight(1f),
                    ) {
                        LazyColumn(
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            item { KrmCard { EmployeeDetailCardContent(d, primary, ctx) } }
                            item {
                                // ── Informations
                                DocCard(title = "Informations") {
                                    docKvRow("Nom", d.name, primary)
                                    docKvRow("Fonction", d.position, primary)
                                    docKvRow("Post de travail", d.workLocation, primary)
                                    docKvRow("Email pro", d.email, primary)
                                    docKvRow("N° téléphone", d.phone, primary)
                                    docKvRow("Mobile", d.mobilePhone, primary)
                                }
                            }
                            // ── Soldes de congés
                            d.leaveBalances?.takeIf { it.isNotEmpty() }?.let { b -> item { with(LeaveBalanceItem(b, primary)) { invoke() } } }
                            item {
                                // ── Compétences
                                DocCard(title = "Compétences", itemCount = d.skills.size) {
                                    if (d.skills.isEmpty()) {
                                        Text("—", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                    } else {
                                        for (s in d.skills) {
                                            // Joins type and name, skipping nulls, so a skill with
                                            // only a name shows just that name.
                                            val label = listOfNotNull(s.type, s.name).joinToString(" / ")
                                            Text("• $label")
                                        }
                                    }
                                }
                            }
                            item {
                                // ── Règlement intérieur
                                DocCard(title = "Règlement intérieur") {
                                    if (d.rules.isEmpty()) {
                                        Text("—", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                    } else {
                                        // Each rule is printed with its toString form.
                                        for (u in d.rules) { Text("• ${u.toString()}") }
                                    }
                                }
                            }
                            item {
                                // ── Tous les congés
                                DocCard(title = "Tous les congés", itemCount = d.leaves.orEmpty().size) {
                                    if (d.leaves.isNullOrEmpty()) {
                                        Text("—", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                    } else {
                                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                            for (r in d.leaves) {
                                                // Opening the dialog resets the reason and its
                                                // error, so each decision starts with an empty
                                                // field.
                                                leaveRow(r, canDecide, busy, primary) { approve ->
                                                    deciding = r to approve
                                                    reason = ""
                                                    reasonError = null
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    // Confirmation (+ motif requis/libre).
    deciding?.let { (req, approve) ->
        AlertDialog(
            onDismissRequest = { if (busy == null) deciding = null },
            title = {
                Text(
                    if (approve) "Approuver ce congé ?" else "Refuser ce congé ?",
                    style = KrmTheme.font(16, FontWeight.Bold),
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Repeats the leave type and date range so the user sees which request is
                    // being decided; with no dates only the type and dash remain.
                    Text(
                        (req.type ?: "Congé") + " — " +
                            listOfNotNull(docFmtDate(req.startDate), docFmtDate(req.endDate)).joinToString(" → "),
                        style = KrmTheme.bodyFont,
                    )
                    // The error text also shows when approving, because decide writes approval
                    // failures into reasonError as well.
                    if (approve) {
                        Text("Le solde de l'employé sera décompté.",
                            color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                        FieldErrorText(reasonError)
                    } else {
                        // Edits pass through LeaveRejectForm.clip with the old and new text, and
                        // typing clears the previous error.
                        KrmTextField(
                            value = reason,
                            onValueChange = { reason = LeaveRejectForm.clip(reason, it); reasonError = null },
                            label = LeaveRejectForm.label(reasonRequired),
                            singleLine = false,
                            minLines = 2,
                        )
                        FieldErrorText(reasonError)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { decide(req, approve) },
                    enabled = busy == null && (approve || LeaveRejectForm.canConfirm(reasonRequired, reason)),
                ) { Text(if (approve) "Approuver ce congé ?" else "Refuser ce congé ?") }
            },
            dismissButton = { TextButton(onClick = { deciding = null }, enabled = busy == null) { Text("Annuler") } },
        )
    }

}

// Runs an expenses review action. On success it closes the dialogs, shows `done`,
// reloads the list and refreshes home. On failure it puts the error into dialog state.
internal fun expensesReviewAct(
    repo: HrRepository?, scope: CoroutineScope, store: AuthStore,
    busy: MutableState<Boolean>, dialogError: MutableState<String?>, amountMissing: MutableState<Boolean>,
    approving: MutableState<ExpenseReview?>, rejecting: MutableState<ExpenseReview?>,
    snackbar: SnackbarHostState, lc: ListControls,
    loadingMore: MutableState<Boolean>, items: MutableState<List<ExpenseReview>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    summary: MutableState<ExpenseReviewSummary?>, listCan: MutableState<Map<String, Boolean>?>,
    page: MutableState<Int>, hasMore: MutableState<Boolean>,
    block: suspend (HrRepository) -> HrActionResult, done: String,
) {
    // Returns without launching when there is no repository, so busy is never set and the dialogs
    // stay as they are.
    repo ?: return
    scope.launch {
        // Resets the error flags before the call, so a previous failure does not linger while the
        // new one runs.
        busy.value = true; dialogError.value = null; amountMissing.value = false
        try {
            block(repo)
            // Both dialog states are cleared, whichever of them opened this action.
            approving.value = null; rejecting.value = null
            // Launched separately because showSnackbar suspends until the snackbar is dismissed;
            // awaiting it here would delay the reload.
            scope.launch { snackbar.showSnackbar(done) }
            // Reloads the review list through the same state holders the screen reads, then
            // refreshes the home data.
            loadExpenseReviews(repo, lc, store, loadingMore, items, loading, error, query, summary, listCan, page, hasMore)
            store.refreshHome()
        } catch (e: Exception) {
            // The message and the missing-amount flag both go into dialog state, so the dialog
            // that started the action stays open with the reason shown.
            dialogError.value = store.errorText(e)
            amountMissing.value = ExpenseQuick.isAmountMissing(e)
        }
        // Reached on both paths because the catch does not rethrow, so the buttons always
        // re-enable.
        busy.value = false
    }
}
