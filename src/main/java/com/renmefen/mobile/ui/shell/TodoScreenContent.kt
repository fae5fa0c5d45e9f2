/*
 * Renders the to-do inbox inside a pull-to-refresh box. It shows an empty state when the inbox is
 * empty; otherwise it shows a lazy list with one header per group followed by that group's cards.
 * A refresh runs in the caller's coroutine scope, reloads the payload through the auth store, and
 * writes the payload, the error and the refreshing and loading flags back into the caller's state.
 * Every card receives the same busyKey, pending action, inputs and panel-error holders, so they
 * are shared across all rows rather than owned by any one card.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState

/**
 * Pull-to-refresh wraps both the empty state and the list, so an empty inbox can still be
 * refreshed. Rows come from groups, while inbox only decides which branch is shown.
 */
@Composable
private fun TodoScreenContent(
    padding: PaddingValues,
    inbox: List<TodoItem>,
    types: List<TodoType>,
    activeFilter: String?,
    groups: List<Pair<String, List<TodoItem>>>,
    nav: NavController,
    context: Context,
    files: SensitiveFileOpener,
    sections: List<TodoSection>,
    primary: Color,
    scope: CoroutineScope,
    store: AuthStore,
    refreshing: MutableState<Boolean>,
    payload: MutableState<TodoPayload?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    typeFilter: MutableState<String?>,
    busyKey: MutableState<String?>,
    snackbar: SnackbarHostState,
    pending: MutableState<Pair<TodoItem, TodoAction>?>,
    inputs: MutableState<Map<String, String>>,
    panelError: MutableState<String?>,
    panelFieldErrors: MutableState<Map<String, String>>,
) {
    val isRefreshing by refreshing
    // The refresh callback is remembered per scope and store, so the box receives the same lambda
    // across recompositions. It captures the state holders themselves, not their values, so later
    // writes are still seen.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = remember(scope, store) {
            { launchRefresh(scope, refreshing, store, payload, error, loading) }
        },
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
        if (inbox.isEmpty()) {
            // Uses the matching type's label when one exists and falls back to the raw filter
            // string otherwise.
            val title = if (activeFilter != null)
                "Aucune tâche « ${types.firstOrNull { it.type == activeFilter }?.label ?: activeFilter} »"
            else "Rien a faire"
            KrmEmptyState(title, "Aucune tâche nécessitant une action.", modifier = Modifier.padding(top = 24.dp))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Each group emits its header item first, then its rows. The "hdr_" prefix keeps
                // header keys apart from row keys, which are built from type, sub_type and id.
                groups.forEach { (groupTitle, rows) ->
                    item(key = "hdr_$groupTitle") {
                        // The count is the group's own size. For example, a group holding 3 rows
                        // renders "Title (3)".
                        Text(
                            text = "$groupTitle (${rows.size})",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                            color = primary,
                        )
                    }
                    // The same id may appear under different type or sub_type values, so all three
                    // form the key. A repeated triple would still collide.
                    items(rows, key = { "${it.type}_${it.sub_type}_${it.id}" }) { row ->
                        TodoCard(
                            item = row,
                            nav = nav, context = context, files = files,
                            scope = scope, store = store,
                            busyKey = busyKey, snackbar = snackbar,
                            pending = pending, inputs = inputs,
                            panelError = panelError, panelFieldErrors = panelFieldErrors,
                            payload = payload, error = error, loading = loading,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Starts a background refresh of the to-do payload and flips the refreshing flag around it. The
 * box reads that flag to show and hide its indicator.
 */
private fun launchRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    store: AuthStore,
    payload: MutableState<TodoPayload?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Launched in the caller's scope with ApiCacheBypass added to the coroutine context.
    scope.launch(ApiCacheBypass) {
        refreshing.value = true
        try {
            // getTodo yields a Result. On success the payload is replaced and the error cleared.
            // On failure the old payload stays and the error shows the exception message, or a
            // fixed fallback when the message is null.
            store.getTodo().fold(
                onSuccess = { payload.value = it; error.value = null },
                onFailure = { error.value = it.message ?: "Échec du rafraîchissement." },
            )
        } finally {
            // Runs in finally, so both flags drop after success, failure or cancellation. Clearing
            // loading also ends a first-load indicator that was still showing.
            refreshing.value = false
            loading.value = false
        }
    }
}
