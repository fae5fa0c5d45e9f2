/*
 * Shows one of two buttons for an instruction's retroactive mail processing inside a lazy list
 * item, chosen by InstructionsLogic.canCancelBackfill. The cancel variant launches backfillRun on
 * the caller's coroutine scope, while the run variant only raises backfillAskState and sends no
 * request itself. All state is owned by the caller and passed in as MutableState, so both variants
 * stay disabled while the shared busyState is true.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bouton de rattrapage rétroactif d'une instruction.
 *  - Si le rattrapage peut être annulé : libellé "Arrêter" teinté `danger`, le clic
 *    lance directement la requête.
 *  - Sinon : libellé "Retraiter les mails" ; le clic demande d'abord une confirmation
 *    (`backfillAsk`). */
internal class JulesInstructionBackfillButton(
    private val instruction: InstructionDto,
    private val repository: JulesInstructionsRepository?,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val itemState: MutableState<InstructionDto?>,
    private val store: AuthStore?,
    private val busyState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val backfillAskState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
                    // The choice is made again on every recomposition, using the instruction given
                    // at construction.
                    if (InstructionsLogic.canCancelBackfill(instruction)) {
                        // If repository is null, the click returns at once and leaves busyState
                        // unchanged.
                        KrmSecondaryButton(
                            text = T.first("backfill_cancel", "actions.backfill_cancel") ?: "Arrêter",
                            enabled = !busyState.value,
                            accent = KrmTheme.danger,
                            onClick = {
                                val repo = repository ?: return@KrmSecondaryButton
                                busyState.value = true
                                scope.launch {
                                    // busyState is set to true before the coroutine starts, so the
                                    // button is disabled right away; backfillRun receives
                                    // busyState and the other states it may update.
                                    backfillRun(repo, uuid, store, noticeState, repository, loadingState, errorState, itemState, busyState)
                                }
                            },
                        )
                    } else {
                        // This click sends no request; the run only happens if whatever reads
                        // backfillAskState acts on it.
                        KrmSecondaryButton(
                            text = T.first("backfill_run", "actions.backfill_run") ?: "Retraiter les mails",
                            enabled = !busyState.value,
                            onClick = { backfillAskState.value = true },
                        )
                    }
    }
}
