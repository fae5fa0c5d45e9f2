/*
 * Renders to-do items as stacked rows with dividers between them and builds each row's callbacks.
 * A row click uses openTarget's result when it gives one, otherwise opens the item's web link, and
 * is null when neither exists. Leave actions go through onAction, which gets the caller's hoisted
 * pending, input, error, payload and loading states. Callbacks are wrapped in remember so their
 * lambdas are reused across recompositions while the keys stay the same.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import com.renmefen.mobile.ui.leaves.LeaveAttachment
import kotlinx.coroutines.CoroutineScope

/**
 * As a ColumnScope extension, it emits rows straight into the caller's column rather than creating
 * its own layout.
 */
@Composable
internal fun ColumnScope.TodoItemsContent(
    items: List<TodoItem>,
    opener: SensitiveFileOpener,
    store: AuthStore,
    scope: CoroutineScope,
    nav: NavController,
    busyKey: MutableState<String?>,
    context: Context,
    snackbar: SnackbarHostState,
    pending: MutableState<Pair<TodoItem, TodoAction>?>,
    inputs: MutableState<Map<String, String>>,
    panelError: MutableState<String?>,
    panelFieldErrors: MutableState<Map<String, String>>,
    payload: MutableState<TodoPayload?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    items.forEachIndexed { index, item ->
        TodoItemRow(
            item = item,
            busyKey = busyKey.value,
            onClick = openTarget(store, nav, item) ?: item.webLink?.let { link ->
                remember(context, store, scope, link) { { openWeb(context, store, scope, snackbar, link) } }
            },
            // Items with web-only actions, or with no actions at all, are handled on the web.
            onAction = if ((item.actions ?: emptyList()).any { action -> action.webOnly } || item.actions.isNullOrEmpty()) {
                // If the item has no webLink, this gives null, so the row receives no action
                // handler.
                item.webLink?.let { link ->
                    remember(context, store, scope, link) { { openWeb(context, store, scope, snackbar, link) } }
                }
            } else {
                // Items whose actions are all native get no web fallback here, though
                // onLeaveAction is still supplied.
                null
            },
            openBusy = opener.busy,
            onAttachmentClick = remember(store, scope, opener, item) {
                { attachment: LeaveAttachment -> openAttachment(store, scope, opener, snackbar, item, attachment) }
            },
            onLeaveAction = remember(scope, store, item) {
                { action: TodoAction ->
                    onAction(pending, inputs, panelError, panelFieldErrors, scope, busyKey, store, snackbar, payload, error, loading, item, action)
                }
            },
        )
        // lastIndex is size minus one, so three items get dividers after indexes 0 and 1 only, and
        // a single item gets none.
        if (index < items.lastIndex) KrmDivider(indent = 14.dp)
    }
}
