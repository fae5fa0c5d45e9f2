/*
 * Builds the affair detail header card by turning the permission flags into optional inputs for
 * HeaderCard. The state holders belong to the caller, and this item only writes to them: a picked
 * status goes into pendingStatus, and a progress edit request sets progressDialog.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Détail affaire : carte d'en-tête (choix du statut, édition de l'avancement).
internal class AffaireDetailHeaderItem(
    private val detail: AffaireDetail,
    private val canEditStatus: Boolean,
    private val canWrite: Boolean,
    private val statusBusy: MutableState<Boolean>,
    private val progressDialog: MutableState<Boolean>,
    private val pendingStatus: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Without status rights the status list is null, and without write access onEditProgress
        // is null in the same way.
        val statuses = if (canEditStatus) AFFAIRE_STATUSES else null
        val busy = statusBusy.value
        val onEditProgress = if (canWrite) remember { { progressDialog.value = true } } else null
        val onEditStatus = remember { { entry: Pair<String, String> -> pendingStatus.value = entry } }
        HeaderCard(detail, statuses, busy, onEditProgress, onEditStatus)
    }
}
