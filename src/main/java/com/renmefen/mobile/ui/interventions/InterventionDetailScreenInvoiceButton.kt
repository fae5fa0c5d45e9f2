/*
 * Renders the confirm button for invoicing. On click it closes the confirmation by clearing
 * confirmInvoiceState, then calls generateInvoice with the repository, states and scope it holds.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

internal class InterventionDetailScreenInvoiceButton(
    private val repo: InterventionRepository,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val uuid: String,
    private val confirmInvoiceState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val detailState: MutableState<InterventionDetail?>,
    private val loadingState: MutableState<Boolean>,
    private val actionBusyState: MutableState<Boolean>,
) {
    @Composable
    public operator fun invoke() {
        val onConfirm = remember(repo, scope, store, uuid) {
            {
                // The flag is cleared before generateInvoice is called, so the confirmation closes
                // as soon as the button is pressed rather than after the invoice call.
                confirmInvoiceState.value = false
                generateInvoice(repo, uuid, store, errorState, detailState, loadingState, scope, actionBusyState)
            }
        }
        TextButton(onClick = onConfirm) {
            Text("Confirmer")
        }
    }
}
