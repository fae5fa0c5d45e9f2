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

@Composable
fun ExpensesListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val primary = krmPrimary
    val scope = rememberCoroutineScope()
    // The repository is rebuilt when the session changes. It is null without a session, and then
    // load returns at once.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }

    var items by remember { mutableStateOf<List<ExpenseItem>>(emptyList()) }
    var status by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var noEmployee by remember { mutableStateOf(false) }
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

    val lc = rememberListControls(emptyArray())

    suspend fun load(p: Int = 1, refresh: Boolean = false) {
        val r = repo ?: return
        // A page at or below 1 replaces the list. Any later page is appended to it.
        val reset = p <= 1
        if (reset) error = null else loadingMore = true
        try {
            val res = withContext(if (refresh) ApiCacheBypass else EmptyCoroutineContext) {
                r.mine(status = status.ifBlank { null }, page = p, extra = lc.params())
            }
            noEmployee = false
            if (reset) { lc.absorb(res.facets, res.sortOptions, res.meta, res.summary); listCan = res.can }
            items = if (reset) res.items.orEmpty() else items + res.items.orEmpty()
            total = res.meta?.total
            // hasMore is derived from these values. With page 2 of lastPage 3, one more page can
            // be loaded.
            page = res.meta?.currentPage ?: p; lastPage = res.meta?.lastPage ?: p
            error = null
        } catch (e: Exception) {
            // Compte sans fiche employé : état d'écran, pas une erreur.
            if (e is ApiException && e.code == "NO_EMPLOYEE") { noEmployee = true; items = emptyList(); return }
            // Only a first-page failure is shown. A failed load-more keeps the current rows and
            // sets no error.
            if (reset) error = e.message ?: "Chargement impossible"
        } finally {
            // Both flags are cleared on success and on failure alike, so the spinners always stop.
            loading = false; loadingMore = false
        }
    }

    // Reloads page 1 whenever the repository, status filter or query changes.
    LaunchedEffect(repo, status, lc.query) { load() }
    // Sonde tant que des montants sont en attente ; ExpenseQuick.shouldPoll
    // décide de l'arrêt.
    val hasPending = items.any { it.amountPending == true }
    // Restarts whenever hasPending flips, which resets attempts to 0.
    LaunchedEffect(hasPending, repo) {
        var attempts = 0
        while (ExpenseQuick.shouldPoll(hasPending, attempts)) {
            // Each probe waits 4 s first, so the first probe fires 4 s after the restart.
            kotlinx.coroutines.delay(4_000L)
            attempts++
            // ApiCacheBypass : chaque sonde voit la vérité du réseau.
            withContext(ApiCacheBypass) { load() }
        }
    }

    KrmScaffold(
        floatingActionButton = {
            // Créer une note reste réservé à l'employé lié.
            if (!noEmployee && CanRule.resolve(listCan, "create", fallback = true)) {
                // The express setting picks both the sheet and the icon, so they always match.
                FloatingActionButton(
                    onClick = {
                        if (isExpress) showQuick = true else showNew = true
                    },
                    shape = CircleShape,
                    containerColor = primary,
                    contentColor = androidx.compose.ui.graphics.Color.White,
                ) {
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
                    // Any exception is caught inside load, so this line is always reached.
                    load(refresh = true)
                    refreshing = false
                }
            },
            refreshing = refreshing,
        ) { n ->
            val openable = CanRule.resolve(listCan, "open", fallback = true)
            ExpenseRow(
                note = n,
                onClick = { if (openable) nav.navigate("expenses/${n.id}") },
            )
        }
    }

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
