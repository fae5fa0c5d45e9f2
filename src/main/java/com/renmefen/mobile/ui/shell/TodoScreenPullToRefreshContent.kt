package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

// Scrollable content of the todo screen: either the inbox grouped by todo type, or one card per
// server section when there is no inbox.

@Composable
fun TodoScreenPullToRefreshContent(
    inbox: List<TodoItem>?,
    types: List<TodoType>,
    activeFilter: String?,
    groups: List<Pair<String, List<TodoItem>>>,
    nav: NavController,
    store: AuthStore,
    context: Context,
    scope: CoroutineScope,
    files: SensitiveFileOpener,
    sections: List<TodoSection>,
    primary: Color,
    error: MutableState<String?>,
    payload: MutableState<TodoPayload?>,
    loading: MutableState<Boolean>,
    typeFilter: MutableState<String?>,
    busyKey: MutableState<String?>,
    snackbar: SnackbarHostState,
    pending: MutableState<Pair<TodoItem, TodoAction>?>,
    inputs: MutableState<Map<String, String>>,
    panelError: MutableState<String?>,
    panelFieldErrors: MutableState<Map<String, String>>
) {
    // Lazy item keys must be unique within the list. "filters" and the "type:"-prefixed keys are
    // only emitted when `inbox` is non-null, and `section.id` keys only when it is null, so the
    // two key sets never meet, but two sections sharing an id would still clash.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // The error line comes before everything else in both modes, above the loading indicator.
        error.value?.let { message -> item { errorMessageItem(message) } }
        // The loading item appears only before the first payload arrives; a reload with a payload
        // already present keeps the existing content instead.
        if (payload.value == null && loading.value) item { loadingItem() }

        if (inbox != null) {
            // An empty inbox still lets the filter row below appear when there is more than one
            // type.
            if (inbox.isEmpty()) item { emptyInboxItem() }
            // Type filter row, shown only when there is more than one type.
            if (types.size > 1) {
                item(key = "filters") {
                    filtersItem(inbox, activeFilter, types, payload, typeFilter)
                }
            }
            // One item per todo-type group.
            groups.forEach { (type, rows) ->
                item(key = "type:$type") {
                    typeGroupItem(
                        types, rows, type, files, store, scope, nav,
                        busyKey, context, snackbar,
                        pending, inputs, panelError, panelFieldErrors,
                        payload, error, loading,
                    )
                }
            }
        }

        // Without an inbox, each server section gets its own card.
        if (inbox == null && payload.value != null && sections.isEmpty()) item { emptySectionsItem() }
        // This branch is the exclusive counterpart of the `inbox != null` branch, so a frame shows
        // either groups or sections, never both.
        if (inbox == null) {
            sections.forEach { section ->
                item(key = section.id) {
                    // Each section's border uses this tone at 35% alpha.
                    val tone = toneColor(section.tone, primary)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The trailing count prefers the server's `count`, then the item list
                        // size, then 0; for example, a null count with 4 items shows "4".
                        KrmSectionLabel(
                            section.title ?: section.id,
                            Modifier.padding(horizontal = 0.dp),
                            trailing = (section.count ?: section.items?.size ?: 0).toString()
                        )
                        // A whitespace-only hint is treated as absent, so no empty caption line is
                        // drawn.
                        val hint = section.hint?.takeIf { it.isNotBlank() }
                        if (hint != null) {
                            Text(hint, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                        }
                        KrmCard(padding = 0.dp, borderColor = tone.copy(alpha = 0.35f)) {
                            sectionCardContent(
                                section, files, store, scope, busyKey, nav, snackbar,
                                pending, inputs, panelError, panelFieldErrors,
                                payload, error, loading,
                            )
                        }
                    }
                }
            }
        }
    }
}
