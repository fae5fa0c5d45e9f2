/*
 * Intervention list screen that keeps all list state in remembered holders and passes them down to
 * InterventionsListScreenContent and to the load functions. Page one is reloaded whenever the
 * repository, the search text, the status or the list controls change. It is also reloaded through
 * a flag that other screens set in this entry's saved state. The create button appears only when
 * the create permission resolves to true, and a successful creation navigates to the new
 * intervention's detail route.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay

/** Liste des interventions : recherche, facettes ou puces de statut, tri, pages et création. */
@Composable
fun InterventionsListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Without a session the screen renders nothing.
    val session = store.session ?: return
    // A new repository is built for each session. Because repo is a key of the load effect, a
    // session change also reloads the list.
    val repo = remember(session) { InterventionRepository(session) }
    val controls = rememberListControls(arrayOf("status"))
    val items = remember { mutableStateOf<List<InterventionRow>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    val lastPage = remember { mutableStateOf(1) }
    val total = remember { mutableStateOf<Int?>(null) }
    val listCan = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val showCreate = remember { mutableStateOf(false) }
    // listCan is empty until the first reply arrives, so the store's "maintenance.create"
    // capability is passed alongside it.
    val canCreate = CanRule.resolve(listCan.value, "create", store.can("maintenance.create"))

    // Any key change cancels the running effect, so each keystroke restarts the debounce wait.
    // Only a non-empty search waits; clearing the search or changing the status loads at once. The
    // load passes page 0, which becomes page 1, and replaces the items.
    LaunchedEffect(repo, query.value, status.value, controls.query) {
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        loadInterventions(repo, controls, store, loadingMore, items, loading, error, status, query, listCan, page,
            lastPage, total, 0, false)
    }
    // Un autre écran positionne « interventions_changed » pour demander un rechargement.
    val handle = remember(nav) { nav.currentBackStackEntry?.savedStateHandle }
    LaunchedEffect(handle) {
        // A StateFlow delivers its current value first, so the collector also receives the initial
        // false before any change.
        handle?.getStateFlow("interventions_changed", false)?.collect(
            InterventionsChangedCollector(handle, repo, controls, store, loadingMore, items, loading, error, status,
                query, listCan, page, lastPage, total)
        )
    }

    KrmScaffold(
        floatingActionButton = {
            if (canCreate) {
                // The button only opens the create sheet; creation itself happens in
                // InterventionCreateSheet.
                FloatingActionButton(onClick = { showCreate.value = true }, shape = CircleShape,
                    containerColor = krmPrimary, contentColor = Color.White) { Icon(Icons.Filled.Add, "Nouvelle intervention") }
            }
        },
    ) { padding ->
        InterventionsListScreenContent(items.value, controls, scope, repo, store, loading, total, query, status, items,
            error, refreshing, loadingMore, listCan, page, lastPage, nav, canCreate)(padding)
    }

    // On creation, the sheet is closed before navigating to "interventions/" followed by the new
    // uuid.
    if (showCreate.value) {
        InterventionCreateSheet(
            onDismiss = { showCreate.value = false },
            onCreated = { d ->
                showCreate.value = false
                nav.navigate("interventions/${d.uuid}")
            },
        )
    }
}

