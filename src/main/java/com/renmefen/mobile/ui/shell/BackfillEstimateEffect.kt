/*
 * Refreshes the backfill estimate for an instruction draft. It first aligns the draft's applySince
 * with the wanted date and clears the previous estimate and error. When both a date and a
 * repository exist, it asks the repository for an estimate and stores either the estimate or the
 * error text built by AuthStore.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.util.concurrent.CancellationException

internal class BackfillEstimateEffect(
    private val draft: InstructionDraft,
    private val wantedSince: String?,
    private val repo: JulesInstructionsRepository?,
    private val store: AuthStore,
    private val draftState: MutableState<InstructionDraft?>,
    private val estimateState: MutableState<BackfillEstimateDto?>,
    private val estimateErrorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Garde l'apply_since du brouillon aligné sur la sélection.
        if (draft.applySince != wantedSince) setDraft(draftState, draft.copy(applySince = wantedSince))
        setEstimate(estimateState, null)
        setEstimateError(estimateErrorState, null)
        // With no date or no repository, the estimate and error both stay cleared.
        val since = wantedSince ?: return
        val r = repo ?: return
        try {
            setEstimate(estimateState, r.backfillEstimate(draft.copy(applySince = since), since))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops rather than showing an
            // error.
            throw e
        } catch (e: Exception) {
            setEstimateError(estimateErrorState, store.errorText(e))
        }
    }
}
