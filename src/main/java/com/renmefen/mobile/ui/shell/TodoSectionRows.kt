package com.renmefen.mobile.ui.shell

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

internal class TodoSectionRows(
    private val section: TodoSection,
    private val files: SensitiveFileOpener,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val busyKey: MutableState<String?>,
    private val nav: NavController,
    private val snackbar: SnackbarHostState,
    private val pending: MutableState<Pair<TodoItem, TodoAction>?>,
    private val inputs: MutableState<MutableMap<String, String>>,
    private val panelError: MutableState<String?>,
    private val panelFieldErrors: MutableState<MutableMap<String, String>>,
    private val payload: MutableState<TodoPayload?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A null item list becomes empty, so no rows and no dividers are drawn.
        val items = section.items.orEmpty()
        items.forEachIndexed { i, item ->
            TodoItemRow(
                item,
                busyKey.value,
                openTarget(store, nav, item),
                openingAttachment = files.busy,
                onOpenAttachment = remember(store, scope, files, item) {
                    { attachment: LeaveAttachment -> openAttachment(store, scope, files, snackbar, item, attachment) }
                },
                onAction = remember(scope, store, item) {
                    { action: TodoAction ->
                        onAction(
                            pending,
                            inputs,
                            panelError,
                            panelFieldErrors,
                            scope,
                            busyKey,
                            store,
                            snackbar,
                            payload,
                            error,
                            loading,
                            item,
                            action,
                        )
                    }
                },
            )
            // Drawn only between rows: with 3 items lastIndex is 2, so dividers follow indexes 0
            // and 1 and none follows the last row.
            if (i < items.lastIndex) KrmDivider(indent = 14.dp)
        }
    }
}
