/*
 * Holds the drafts screen's state. The repository is rebuilt on each token change, a load routine
 * fetches page one for the chosen status, and a message handler closes the open draft, shows the
 * text and reloads.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MailDraftsScreen(onBack: () -> Unit) {
    val store = com.renmefen.mobile.LocalAuthStore.current
    val token by store.authToken.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val repo = remember(token) { token?.let { AuthClient.createCommunicationRepository(it) } }
    val status = remember { mutableStateOf("all") }
    val items = remember { mutableStateOf(emptyList<MailDraftItem>()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val openItem = remember { mutableStateOf<MailDraftItem?>(null) }

    // Loads the first page of drafts for the current status; the loading flag is only
    // raised while the list is still empty.
    suspend fun load() {
        // Without a token there is no repository, so loading keeps its initial true value.
        if (repo == null) return
        loading.value = items.value.isEmpty()
        error.value = null
        try {
            val page = repo.drafts(status.value, 1)
            // A null item list counts as empty, and the list is replaced, not appended.
            items.value = page.items ?: emptyList()
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        // Placed after the try/catch so the flag drops after both success and a caught failure.
        loading.value = false
    }

    fun onMessage(msg: String) {
        // Separate launches let the reload start without waiting for showSnackbar, which suspends
        // until the snackbar is dismissed.
        openItem.value = null; scope.launch { snackbar.showSnackbar(msg) }; scope.launch { load() }
    }

}
