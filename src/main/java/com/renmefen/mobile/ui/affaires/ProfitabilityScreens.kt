/*
 * Renders the profitability screens for affaires. The list screen keeps its filters (query,
 * status, sort, direction, manager) as Compose state, and any change to them restarts a
 * LaunchedEffect that calls load(). load() fetches the rows, the server totals, the sort presets
 * and the manager ids through AffaireRepository.profitability. The summary card shows the server
 * totals when they cover the filtered view; otherwise it computes totals locally from the rows
 * shown. The detail screen loads one affaire by uuid and reloads on reconnect and on
 * pull-to-refresh. The formatting helpers money, pct, signedHours and marginTint are shared by
 * both screens.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchPickerSheet
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.fmtHours

import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Statuts du filtre. */
internal val PROFIT_STATUS = listOf(
    "" to "Toutes",
    "en_cours" to "En cours",
    "termine" to "Terminées",
    "perdu" to "Perdues",
)

/** Secours si le préréglage de tri n'arrive pas. */
private val PROFIT_FALLBACK_SORTS = listOf(
    SortOptionDto("margin_pct", "Marge %"),
    SortOptionDto("margin_real", "Marge réelle"),
    SortOptionDto("marche", "Marché"),
    SortOptionDto("billed_pct", "Facturé %"),
    SortOptionDto("hours_drift", "Dérive des heures"),
    SortOptionDto("drift", "Dérive du budget"),
    SortOptionDto("code", "Code"),
)

// Helpers de format (partagés avec l'écran de détail).
internal fun money(v: Double?): String = v?.let { docFmtMoney(it, "EUR") } ?: "—"
/**
 * Formats one decimal in the French locale, so 12.34 becomes "12,3 %"; null gives the dash, which
 * keeps missing percentages distinct from zero.
 */
internal fun pct(v: Double?): String = v?.let { String.format(Locale.FRANCE, "%.1f %%", it) } ?: "—"
/**
 * Returns null both for a missing drift and for a zero drift, so callers use ?.let and display
 * nothing in either case.
 */
internal fun signedHours(v: Double?): String? {
    if (v == null || v == 0.0) return null
    // Uses the typographic minus sign, and fmtHours receives only the absolute value, so -1.5 is
    // rendered as "−" followed by fmtHours(1.5).
    val sign = if (v > 0) "+" else "−"
    return "$sign${fmtHours(kotlin.math.abs(v))}"
}

// Couleur de marge : rouge si négative, orange si faible (< 10 %), verte sinon.
fun marginTint(p: Double?): Color = when {
    // A missing percentage is neutral gray rather than red, so rows without data are not flagged
    // as losses.
    p == null -> KrmTheme.Gray.g500
    // The boundaries are strict: exactly 0 falls to warning and exactly 10 falls to success.
    p < 0 -> KrmTheme.danger
    p < 10 -> KrmTheme.warning
    else -> KrmTheme.success
}

/**
 * Computes the synthesis locally from the given rows, counting every null field as 0 so that a
 * partial row still contributes its known amounts.
 */
private fun summaryOf(items: List<ProfitRow>): ProfitSummary {
    val marche = items.sumOf { it.marche ?: 0.0 }
    val billed = items.sumOf { it.billed ?: 0.0 }
    val cost = items.sumOf { it.costReal ?: 0.0 }
    // The margin percentage is margin over (material revenue + marché), not over marché alone. For
    // example, marché 1000, material revenue 500 and margin 150 give a base of 1500, which yields
    // 10 %.
    val margin = items.sumOf { it.marginReal ?: 0.0 }
    // Base part matière : vente matériel + marché travaux.
    val base = items.sumOf { (it.materialRevenue ?: 0.0) } + marche
    // When the base is 0 or negative, marginPct is null, so the tile shows a dash in gray instead
    // of dividing by zero.
    return ProfitSummary(
        marche, billed, cost, margin,
        if (base > 0) margin / base * 100 else null,
        items.sumOf { it.hours ?: 0.0 }, items.sumOf { it.plannedHours ?: 0.0 },
    )
}

/**
 * Rentabilité globale : synthèse (marché, facturé, coût, marge, heures) + liste,
 * filtres (responsable, statut), tri, recherche et pull-to-refresh.
 */
@Composable
fun AffairesProfitabilityScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt when the session changes and is null without a session. Because
    // repo is a LaunchedEffect key, a new session triggers a reload.
    val repo = remember(store.session) { AffaireRepository(store.session ?: return@remember null) }

    var items by remember { mutableStateOf<List<ProfitRow>>(emptyList()) }
    var totals by remember { mutableStateOf<ProfitTotals?>(null) }
    var sortOptions by remember { mutableStateOf<List<SortOptionDto>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // The defaults sort by margin percentage ascending, so the weakest margins come first.
    var sort by remember { mutableStateOf("margin_pct") }
    var dir by remember { mutableStateOf("asc") }
    // Holds the manager's display name. managerIds translates that name into the server id used
    // for filtering.
    var manager by remember { mutableStateOf<String?>(null) }
    /** Id serveur de chaque responsable, pour filtrer côté serveur. */
    var managerIds by remember { mutableStateOf<Map<String, Long?>>(emptyMap()) }
    var sortMenu by remember { mutableStateOf(false) }
    var managerPicker by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Charge la liste et la synthèse avec les filtres courants.
    suspend fun load() {
        // Without a session nothing is fetched, and loading stays true.
        if (repo == null) return
        // Sets loading only when the list is empty, so the spinner appears on the first load and
        // later reloads keep the current rows visible.
        loading = items.isEmpty()
        error = null
        try {
            // On filtre par responsable côté SERVEUR (toutes les affaires), pas seulement la page chargée.
            val res = repo.profitability(
                query.takeIf { it.isNotBlank() }, status.takeIf { it.isNotBlank() },
                sort, dir, manager?.let { managerIds[it] },
            )
            // A null items list from the server is treated as an empty list.
            items = res.items.orEmpty()
            // Synthèse globale fournie par le serveur, distincte de la page.
            totals = res.totals
            // Préréglages de tri fournis par le serveur.
            sortOptions = res.sortOptions.orEmpty()
            // Responsables : on conserve l'id serveur de chacun (hors filtre responsable), pour le filtre serveur.
            if (manager == null) {
                // Rebuilt only when no manager filter is active, because a filtered response would
                // contain that manager alone and shrink the picker. Blank names are dropped, and
                // for duplicate names toMap keeps the last row's id.
                managerIds = items
                    .mapNotNull { r -> r.manager?.takeIf { it.isNotBlank() }?.let { it to r.managerId } }.toMap()
            }
        } catch (e: CancellationException) {
            // Rethrown so that a LaunchedEffect restarted by a filter change cancels the pending
            // load without recording an error.
            throw e
        } catch (e: Exception) { error = store.errorText(e) }
        // Reached after both success and failure, but not after cancellation.
        loading = false
    }

    // Recharge à chaque changement de filtre/recherche (debounced).
    LaunchedEffect(repo, query, status, sort, dir, manager) {
        // The debounce applies only while a query is typed. Each keystroke restarts the effect and
        // cancels the pending delay, so only the last value is fetched.
        if (query.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }

    // Responsables : options du sélecteur = noms connus du serveur + responsables de la liste courante.
    val managers = remember(managerIds, items) {
        (managerIds.keys + items.mapNotNull { it.manager?.takeIf(String::isNotBlank) }).distinct().sorted()
    }
    // Filet local : même avec un filtre responsable, on garde le filtrage côté client.
    val shown = if (manager == null) items else items.filter { it.manager == manager }

    // Totaux affichés : globaux serveur si la vue client == tout le filtre (sinon calc sur la page).
    val serverFiltered = (manager == null) || (managerIds[manager] != null)
    // serverFiltered is false when a manager is selected whose id is unknown. The server totals
    // then cover every manager, so the summary is recomputed from the locally filtered rows
    // instead.
    val summary = if (serverFiltered && totals != null) {
        // The !! is needed because a delegated var cannot be smart-cast; the condition just above
        // guarantees it is non-null.
        val t = totals!!
        ProfitSummary(
            t.marche ?: 0.0, t.billed ?: 0.0, t.cost ?: 0.0, t.margin ?: 0.0, t.marginPct,
            t.hours ?: 0.0, t.plannedHours ?: 0.0,
        )
    } else {
        // Also used when the server sent no totals, with the caveat that it covers only the loaded
        // rows.
        summaryOf(shown)
    }

    // Tri : préréglages serveur, avec repli local si la liste est vide.
    val sorts = sortOptions.ifEmpty { PROFIT_FALLBACK_SORTS }

    KrmScaffold(
        title = "Rentabilité",
        onBack = { nav.popBackStack() },
        actions = {
            Box {
                // The sort button only opens the menu; the menu items themselves change sort and
                // dir.
                IconButton(onClick = { sortMenu = true }) { Icon(Icons.Filled.SwapVert, "Trier") }
                DropdownMenu(
                    expanded = sortMenu,
                    onDismissRequest = { sortMenu = false },
                    containerColor = KrmTheme.cardBackground,
                ) {
                    // An option without a label falls back to showing its key.
                    sorts.forEach { opt ->
                        DropdownMenuItem(
                            text = { Text(opt.label ?: opt.key) },
                            onClick = {
                                // Même critère : on inverse le sens ; sinon nouveau critère.
                                if (opt.key == sort) {
                                    // Choosing the current criterion again toggles the direction
                                    // between "asc" and "desc".
                                    dir = if (dir == "asc") "desc" else "asc"
                                } else {
                                    // A new criterion keeps the current direction: after
                                    // margin_pct desc, picking code gives code desc.
                                    sort = opt.key
                                }
                                sortMenu = false
                            },
                        )
                    }
                }
            }
        },
    ) { pad ->
        RentabiliteRechercheBlocs(
            pad = pad,
            nav = nav,
            manager = manager,
            managers = managers,
            onOpenManagerPicker = { managerPicker = true },
            query = query,
            status = status,
            onStatus = { status = it },
            totals = totals,
            shown = shown,
            summary = summary,
            store = store,
            scope = scope,
            refreshing = refreshing,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // Runs the same load() as the effect inside a coroutine carrying
                    // ApiCacheBypass in its context, and clears refreshing once load returns or
                    // records an error.
                    refreshing = true
                    load()
                    refreshing = false
                }
            },
            repo = repo,
            error = error,
            loading = loading,
            items = items,
            onQuery = { query = it },
        )
    }

    // The picker lists the same merged, sorted names shown on screen. Selecting one sets manager,
    // which is an effect key and so triggers a reload.
    if (managerPicker) {
        KrmSearchPickerSheet(
            title = "Responsable",
            items = managers.map { KrmPickerItem(it, it) },
            selected = manager,
            onDismiss = { managerPicker = false },
            allLabel = "Tous les responsables",
            onSelect = { manager = it },
        )
    }

}

/**
 * count is supplied by the caller, separately from the summary. The card lays out four money tiles
 * in two weighted rows, then a full-width hours tile. Only the margin tile is tinted, and it
 * carries the percentage as a subtitle.
 */
@Composable
internal fun SummaryCard(s: ProfitSummary, count: Int, modifier: Modifier = Modifier) {
    KrmCard(modifier, 12.dp) {
        Text("$count affaire(s)", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        Spacer(Modifier.height(8.dp))
        // Row + weight(1f) pour 2 colonnes.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile(Modifier.weight(1f), "Marché", money(s.marche))
            Tile(Modifier.weight(1f), "Facturé", money(s.billed))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile(Modifier.weight(1f), "Coût réel", money(s.cost))
            Tile(Modifier.weight(1f), "Marge", money(s.margin), sub = pct(s.marginPct), tint = marginTint(s.marginPct))
        }
        // Heures : tuile titre/valeur pleine largeur.
        Spacer(Modifier.height(8.dp))
        // Summary hours are non-null here, because both summaryOf and the server-totals path
        // replace null with 0.
        Tile(Modifier.fillMaxWidth(), "Heures réalisées / prévues", "${fmtHours(s.hours)} / ${fmtHours(s.plannedHours)}")
    }
}

/** Cellule titre/valeur de la synthèse. */
@Composable
internal fun Tile(modifier: Modifier, label: String, value: String, sub: String? = null, tint: Color = KrmTheme.Gray.g900) {
    // clip comes before background so that the fill follows the rounded corners. The border reuses
    // the same shape, and the last padding applies inside the border.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(KrmTheme.Gray.g50)
            .border(1.dp, KrmTheme.border, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The label and the value are each kept to one line with an ellipsis so that narrow
        // columns do not wrap. The subtitle is limited to one line but has no ellipsis.
        Text(label.uppercase(), style = KrmTheme.font(9, FontWeight.Bold), color = KrmTheme.Gray.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, style = KrmTheme.font(15, FontWeight.Bold), color = tint, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (sub != null) Text(sub, style = KrmTheme.font(11, FontWeight.SemiBold), color = tint, maxLines = 1)
    }
}

/** Ligne liste : libellé + client/responsable + badge statut / facturé / dérive heures → marge % + marge + marché. */
@Composable
internal fun ProfitRowView(r: ProfitRow, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(r.title, style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The caption joins the customer and manager that are present; when both are null the
            // result is blank and the caption line is omitted.
            val sub = listOfNotNull(r.customer, r.manager).joinToString(" · ").takeIf { it.isNotBlank() }
            if (sub != null) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KrmBadge(r.status, affaireStatusLabel(r.status), domain = "affaire_status", key = affaireStatusKey(r.status))
                Text("Facturé ${pct(r.billedPct)}", style = KrmTheme.font(11.5), color = KrmTheme.Gray.g600, maxLines = 1)
                // A positive hours drift is shown in danger red and a negative one in success
                // green. A null or zero drift shows nothing, because signedHours returns null for
                // both.
                signedHours(r.hoursDrift)?.let { Text("Heures $it", style = KrmTheme.font(11.5, FontWeight.Medium), color = if ((r.hoursDrift ?: 0.0) > 0) KrmTheme.danger else KrmTheme.success, maxLines = 1) }
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The margin percentage uses the same color thresholds as the summary tile.
            Text(pct(r.marginPct), style = KrmTheme.font(15, FontWeight.Bold), color = marginTint(r.marginPct))
            Text(money(r.marginReal), style = KrmTheme.font(11.5), color = KrmTheme.Gray.g600, maxLines = 1)
            Text("sur ${money(r.marche)}", style = KrmTheme.font(10.5), color = KrmTheme.Gray.textMuted, maxLines = 1)
        }
        // The chevron is decorative, so it has no content description.
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
}

/** Détail de rentabilité d'une affaire, avec pull-to-refresh et rechargement à la reconnexion. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AffaireProfitabilityDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { AffaireRepository(store.session ?: return@remember null) }

    // Keyed on uuid, so opening another affaire discards the previous detail instead of showing
    // it.
    var data by remember(uuid) { mutableStateOf<ProfitDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun load() {
        if (repo == null) return
        error = null
        try {
            // Any failure keeps the previous data and records only the error text.
            data = repo.profitabilityDetail(uuid)
        } catch (e: Exception) { error = store.errorText(e) }
        // Set after the first attempt, whether it succeeded or failed, so the spinner shows only
        // until then.
        loading = false
    }

    LaunchedEffect(repo, uuid) { load() }
    // Reloads with the same load() when connectivity returns, so a detail that failed offline can
    // recover without a manual refresh.
    OnReconnect { load() }

    // The title falls back to "Rentabilité" until the affaire code is known.
    val a = data?.affaire
    KrmScaffold(
        title = a?.code ?: "Rentabilité",
        onBack = { nav.popBackStack() },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    refreshing = true
                    load()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Copied into a local val so that the when branches below can smart-cast it.
            val err = error
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Branch order matters. The spinner appears only before any data exists, and an
                // error replaces the content only when no affaire is loaded. A failed refresh
                // therefore leaves the previous tiles visible without the error text.
                when {
                    loading && data == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    err != null && a == null -> Text(err, style = KrmTheme.captionFont, color = KrmTheme.danger)
                    a != null -> {
                        Text(a.title, style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Tile(Modifier.weight(1f), "Marché", money(a.marche))
                            Tile(Modifier.weight(1f), "Facturé", money(a.billed))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Tile(Modifier.weight(1f), "Coût réel", money(a.costReal))
                            Tile(Modifier.weight(1f), "Marge", money(a.marginReal), sub = pct(a.marginPct), tint = marginTint(a.marginPct))
                        }
                        // Missing hours are displayed as zero here, unlike the money tiles, which
                        // display a dash.
                        Tile(Modifier.fillMaxWidth(), "Heures réalisées / prévues", "${fmtHours(a.hours ?: 0.0)} / ${fmtHours(a.plannedHours ?: 0.0)}")
                    }
                }
            }
        }
    }
}
