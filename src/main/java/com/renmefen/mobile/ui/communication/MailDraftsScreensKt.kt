package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MailDraftsScreen(nav: NavController) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the session, so a new or cleared session rebuilds the repository and restarts the
    // effect below. It is null when nobody is signed in.
    val repo = remember(auth.session) { auth.session?.let(::CommunicationRepository) }
    val snackbar = remember { SnackbarHostState() }
    var statusFilter by remember { mutableStateOf("pending") }
    var items by remember { mutableStateOf<List<MailDraftItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<MailDraftItem?>(null) }

    // Fetches the drafts for the current status filter into the screen state.
    suspend fun load() {
        val r = repo ?: run {
            loading = false
            return
        }
        loading = true
        error = null
        try {
            items = r.drafts(statusFilter, 1).items.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val m = auth.errorText(e)
            error = m
            // The logout depends on this exact message, so the text returned for an expired
            // session must not change.
            if (m == "Session expirée") auth.logout()
        }
        loading = false
    }

    LaunchedEffect(repo, statusFilter) {
        // Clears the previous filter's drafts so they are not shown while the new list loads.
        items = emptyList()
        load()
    }

    KrmScaffold(
        title = "Brouillons d'e-mail",
        onBack = { nav.popBackStack() },
        snackbarHostState = snackbar,
    ) { pad ->
        MailDraftsList(pad, statusFilter, items, loading, refreshing, error,
            onStatus = { statusFilter = it },
            onRefresh = {
                scope.launch {
                    refreshing = true
                    error = null
                    try {
                        // Unlike load(), existing items stay visible during a refresh. Without a
                        // repository nothing is fetched.
                        repo?.let { items = it.drafts(statusFilter, 1).items.orEmpty() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        val m = auth.errorText(e)
                        error = m
                        if (m == "Session expirée") auth.logout()
                    }
                    refreshing = false
                }
            },
            onReview = { open = it })
    }

    open?.let { draft ->
        DraftSheet(
            id = draft.id,
            onDismiss = { open = null },
            onDone = { message ->
                val wasApproval = message.startsWith("Brouillon envoyé")
                scope.launch { snackbar.showSnackbar(message) }
                if (wasApproval) {
                    // Only an approval closes the sheet and reloads the list. Other results only
                    // show a snackbar.
                    open = null
                    scope.launch { load() }
                }
            },
        )
    }
}
