package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every MutableState comes from the caller, so the card body reads and
 * writes the same holders as the rest of the screen.
 */
internal class TodoSectionItem(
    private val types: List<TodoType>,
    private val items: List<TodoItem>,
    private val key: String,
    private val files: SensitiveFileOpener,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val nav: NavController,
    private val busyKey: MutableState<String?>,
    private val context: Context,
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
    operator fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        // Label falls back in order: the matching type's label, then the first item's typeLabel,
        // then the raw key, so an unknown key with no items shows the key itself.
        val type = types.find { it.key == key }
        val label = type?.label ?: items.firstOrNull()?.typeLabel ?: key
        // Lowest urgency rank among the items; 2 when the section is empty.
        val worst = items.minOfOrNull { urgencyRank(it.urgency) } ?: 2
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The trailing text is the item count, for example "3" for three items, and "0" for an
            // empty section.
            KrmSectionLabel(label, Modifier.padding(horizontal = 0.dp), trailing = items.size.toString())
            KrmCard(
                padding = 0.dp,
                borderColor =
                    if (worst <= 1) urgencyColor(if (worst == 0) "critical" else "high").copy(alpha = 0.35f)
                    else KrmTheme.border,
            ) {
                TodoSectionCardBody(
                    items = items,
                    files = files,
                    store = store,
                    scope = scope,
                    nav = nav,
                    busyKey = busyKey,
                    context = context,
                    snackbar = snackbar,
                    pending = pending,
                    inputs = inputs,
                    panelError = panelError,
                    panelFieldErrors = panelFieldErrors,
                    payload = payload,
                    error = error,
                    loading = loading,
                )
            }
        }
    }
}
