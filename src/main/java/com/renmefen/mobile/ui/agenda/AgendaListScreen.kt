/*
 * Shows the signed-in user's agenda list with its filters, and lets them create an event. The
 * filter and list state lives in remembered MutableState holders that this screen passes to the
 * shared loaders, which read and write them directly. An effect keyed on the filters reloads the
 * list, waiting for the search debounce first while the query is non-empty. The loaded items are
 * grouped by local day for the content pane. Saving the create sheet hands off to onAgendaCreated.
 */
package com.renmefen.mobile.ui.agenda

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
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Agenda : mes événements par jour (à venir ou passés), recherche, facettes de statut et pages ;
 * création d'un événement quand le serveur l'autorise.
 */
@Composable
fun AgendaListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the session, so signing in or out rebuilds the repository. With no session the
    // screen composes nothing at all.
    val repository = remember(store.session) { store.session?.let { AgendaRepository(it) } } ?: return
    val controls = remember { ListControls() }
    val past = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<AgendaItem>>(emptyList()) }
    val status = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val listCan = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }

    // Tout changement de filtre recharge la première page ; la frappe est temporisée.
    LaunchedEffect(repository, past.value, query.value, status.value, controls.query) {
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        loadAgendaListFirstPage(
            repository, controls, store, loadingMore, items, loading, error, past, query, status, listCan, page, hasMore,
        )
    }
    val byDay = remember(items.value) {
        // Items whose start cannot be parsed have a null day and are dropped here. groupBy keeps
        // first-appearance order, so the day sections follow the order of the items.
        items.value.groupBy { localDay(it.startAt) }.mapNotNull { (day, list) -> day?.let { it to list } }
    }
    // Remembered once, so the date stays fixed while the screen stays in composition, even past
    // midnight.
    val today = remember { LocalDate.now() }

    if (creating.value) {
        // onAgendaCreated closes this sheet and starts a page-1 reload without waiting for it. It
        // opens the new event only when a uuid is given.
        AgendaEventFormSheet(
            existing = null,
            onDismiss = { creating.value = false },
            onSaved = { uuid ->
                onAgendaCreated(
                    scope, creating, repository, controls, store, loadingMore, items, loading, error, past, query, status,
                    listCan, page, hasMore, nav, uuid,
                )
            },
        )
    }

    KrmScaffold(
        floatingActionButton = {
            if (listCan.value["create"] == true) {
                // Only an explicit true for "create" shows the button. A missing key or false
                // hides it.
                FloatingActionButton(onClick = { creating.value = true }, containerColor = krmPrimary, contentColor = Color.White) {
                    Icon(Icons.Filled.Add, contentDescription = "Nouvel événement")
                }
            }
        },
    ) { padding ->
        AgendaListScreenContent(
            padding, controls, scope, repository, store, past, items, status, query, error, refreshing, loadingMore,
            loading, listCan, page, hasMore, byDay, today, krmPrimary, nav,
        )
    }
}
