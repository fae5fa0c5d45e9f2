package com.renmefen.mobile.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

@Composable
private fun TodoActionConfirmButton(
    action: TodoAction,
    item: TodoItem,
    busy: Boolean,
    inputs: MutableState<Map<String, String>>,
    busyKey: MutableState<String?>,
    panelFieldErrors: MutableState<Map<String, String>>,
    store: AuthStore,
    pending: MutableState<Pair<TodoItem, TodoAction>?>,
    panelError: MutableState<String?>,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    payload: MutableState<TodoPayload?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    tint: Color,
) {
    TextButton(
        onClick = remember(scope, store, item, action) {
            {
                // Snapshots the inputs once per click so the same map is passed as inputValues.
                val inputValues = inputs.value
                runTodoAction(
                    scope = scope,
                    busyKey = busyKey,
                    panelFieldErrors = panelFieldErrors,
                    store = store,
                    pending = pending,
                    inputs = inputs,
                    panelError = panelError,
                    snackbar = snackbar,
                    payload = payload,
                    error = error,
                    loading = loading,
                    item = item,
                    action = action,
                    inputValues = inputValues,
                )
            }
        },
        enabled = !busy && TodoInputRules.canSend(item, action, inputs.value),
    ) {
        TodoActionButtonLabel(busy, tint, action)
    }
}
