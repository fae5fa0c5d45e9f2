package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.shell.ModuleRegistry
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Page DÉTAIL d'un événement. Édition par `update` et suppression uniquement
 * si le serveur l'autorise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaEventScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val krmP = krmPrimary
    val session = store.session
    // Rebuilt when the session changes, which restarts the load effect through its repo key.
    val repo = remember(session) { store.session?.let { AgendaRepository(it) } }

    // Keyed on uuid, so moving to another event starts from an empty detail.
    var detail by remember(uuid) { mutableStateOf<AgendaEventDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Suivi SÉPARÉ du « pull pour rafraîchir ».
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val accessible = remember(store.modules, store.permissions, store.layout) {
        ModuleRegistry.visible(store).map { it.id }.toSet()
    }

    // Sheet d'édition. Le serveur autorise l'action via d.can ; le sheet ne
    // fait que présenter le formulaire.
    var showEdit by remember { mutableStateOf(false) }

    suspend fun load() {
        // With no session this returns before the try, so loading and error keep their current
        // values.
        val r = repo ?: return
        var timedOut = false
        // Keeps an error already on screen visible during a retry by only showing the spinner when
        // there is no error.
        if (error == null) loading = true
        try {
            withTimeoutOrNull(KrmHttp.API_TIMEOUT_MS) {
                val res = runCatching { r.show(uuid) }
                res
                    .fold(
                        onSuccess = { detail = it; error = null },
                        onFailure = { error = it.message?.takeIf { m -> !m.startsWith("Erreur") } }
                    )
            } ?: run {
                timedOut = true
                error = KrmHttp.TIMEOUT_MESSAGE
            }
        } finally {
            // Runs also when the coroutine is cancelled, so the spinner never stays on after a
            // finished or aborted load.
            loading = false
            // A timeout drops any earlier detail, so the body shows the timeout message instead of
            // stale data.
            if (timedOut) {
                detail = null
                error = KrmHttp.TIMEOUT_MESSAGE
            }
        }
    }

    // A key change cancels the running load before starting a new one.
    LaunchedEffect(repo, uuid) { load() } // relance si le dépôt ou la cible change
    OnReconnect { load() }

    val d = detail
    // Both actions need the server's can list and the local check in agendaAllowed.
    val canEdit = d != null && store.agendaAllowed(d.can, "update")
    val canDelete = d != null && store.agendaAllowed(d.can, "delete")

    // Confirmation de suppression.
    var confirmDelete by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    // Feuille d'édition.
    if (showEdit && d != null && canEdit) {
        AgendaEventFormSheet(
            existing = d,
            onDismiss = { showEdit = false },
            // « Supprimer » dans le modal : proposé seulement si le serveur
            // autorise la suppression → popBackStack après suppression.
            onDelete = if (canDelete) { { nav.popBackStack() } } else null,
            onSaved = { _ ->
                scope.launch {
                    // With no repository the sheet stays open and nothing is reported.
                    val r = repo ?: return@launch
                    runCatching { r.show(uuid) }
                        .onSuccess { updated ->
                            detail = updated
                            // The sheet closes only on success; on failure it stays open with the
                            // error set.
                            showEdit = false
                            error = null
                            loading = false
                        }
                        .onFailure { e ->
                            error = e.message?.takeIf { !it.startsWith("Erreur") } ?: "Échec de la modification"
                            loading = false
                        }
                }
            }
        )
    }

    // Dialogue de confirmation de suppression.
    if (confirmDelete && d != null && canDelete) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Supprimer l'événement ?") },
            text = { Text("« ${d.title ?: "Événement"} » sera supprimé de l'agenda.", style = KrmTheme.bodyFont) },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            deleting = true
                            val r = repo ?: return@launch
                            runCatching { r.delete(d.uuid) }
                                .onSuccess {
                                    confirmDelete = false
                                    deleting = false
                                    // Leaves the screen only once the server confirmed the delete.
                                    nav.popBackStack()
                                }
                                .onFailure { e ->
                                    confirmDelete = false
                                    deleting = false
                                    error = e.message?.takeIf { !it.startsWith("Erreur") }
                                        ?: "Échec de la suppression"
                                }
                        }
                    },
                    enabled = !deleting,
                    colors = ButtonDefaults.buttonColors(containerColor = krmPrimary)
                ) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
                    enabled = !deleting
                ) { Text("Annuler") }
            }
        )
    }

    KrmScaffold(
        title = d?.title ?: "Événement",
        onBack = { nav.popBackStack() },
        actions = {
            if (canEdit) {
                IconButton(onClick = { showEdit = true }) {
                    Icon(Icons.Filled.Edit, contentDescription = null, tint = krmP)
                }
            }
            // Bouton « Supprimer » : visible uniquement si le serveur autorise
            // la suppression.
            if (canDelete) {
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = null)
                }
            }
        }
    ) { padding ->
        // « Tirer pour rafraîchir » : requête fraîche (cache-bypass).
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch(com.renmefen.mobile.data.ApiCacheBypass) {
                    var timedOut = false
                    try {
                        withTimeoutOrNull(KrmHttp.API_TIMEOUT_MS) {
                            // With no session the repository is null, so the block yields null and
                            // takes the timeout path.
                            repo?.let { r ->
                                runCatching { r.show(uuid) }.fold(
                                    onSuccess = { detail = it },
                                    onFailure = { /* silencieux : on garde l'existant */ }
                                )
                            }
                        } ?: run {
                            timedOut = true
                            // The timeout message is shown only when there is nothing to display.
                            if (detail == null) error = KrmHttp.TIMEOUT_MESSAGE
                        }
                    } finally {
                        refreshing = false
                        // After a timeout with no detail, clears loading so the body can show the
                        // error rather than a spinner.
                        if (timedOut && detail == null) loading = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            AgendaEventBody(d, krmP, ctx, accessible, nav, error, loading)
        }
    }
}
