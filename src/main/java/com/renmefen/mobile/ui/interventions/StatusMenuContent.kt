/*
 * Lists one menu entry per fixed status string, each labelled through StatusMenuItemLabel. A click
 * closes the menu first. A different status is then passed to setStatus along with the repository,
 * store, coroutine scope and the detail, error, loading and busy states.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renmefen.mobile.data.AuthStore

// Dropdown entries for changing the intervention status; picking the current status only closes the menu.
internal class StatusMenuContent(
    private val detail: InterventionDetail,
    private val repository: InterventionRepository,
    private val store: AuthStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val uuid: String,
    private val primary: androidx.compose.ui.graphics.Color,
    private val statusMenuState: androidx.compose.runtime.MutableState<Boolean>,
    private val detailState: androidx.compose.runtime.MutableState<InterventionDetail?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val actionBusyState: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: androidx.compose.foundation.layout.ColumnScope) {
        columnScope.apply {
        // Entries appear in this list's order. If detail.status is none of these six strings,
        // every entry calls setStatus.
        listOf("draft", "scheduled", "in_progress", "completed", "validated", "cancelled").forEach { s ->
            DropdownMenuItem(
                text = { Text(StatusMenuItemLabel(s, detail, primary)) },
                onClick = {
                    statusMenuState.value = false
                    if (s != detail.status) {
                        // This is plain string equality: picking "scheduled" while detail.status
                        // is "scheduled" skips the call. The detail captured at construction is
                        // used, not detailState.
                        setStatus(repository, uuid, store, context, detailState, errorState, loadingState, scope, actionBusyState, s)
                    }
                },
            )
        }
        }
    }
}
