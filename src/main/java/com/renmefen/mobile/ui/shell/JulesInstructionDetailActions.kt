/*
 * Keeps the detail-screen state for one instruction in Compose MutableState holders and runs
 * repository calls that update it. Small wrappers read or write each holder. loadInstruction
 * fetches the instruction by uuid and manages the loading and error holders around that fetch.
 * actOnInstruction and onBackfillConfirm set busy and launch coroutines that call the repository
 * and then reload; runBackfill and backfillRun clear busy when they finish. In every try block,
 * coroutine cancellation is rethrown, and any other exception becomes error text.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readItem(item: MutableState<InstructionDto?>): InstructionDto? {
    return item.value
}

fun setItem(item: MutableState<InstructionDto?>, dto: InstructionDto?): Unit {
    item.value = dto
}

fun isLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

fun setLoading(loading: MutableState<Boolean>, value: Boolean): Unit {
    loading.value = value
}

fun readError(error: MutableState<String?>): String? {
    return error.value
}

fun setError(error: MutableState<String?>, text: String?): Unit {
    error.value = text
}

fun isBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

fun setBusy(busy: MutableState<Boolean>, value: Boolean): Unit {
    busy.value = value
}

fun readConfirm(confirm: MutableState<String?>): String? {
    return confirm.value
}

fun setConfirm(confirm: MutableState<String?>, text: String?): Unit {
    confirm.value = text
}

fun isBackfillAsk(backfillAsk: MutableState<Boolean>): Boolean {
    return backfillAsk.value
}

fun setBackfillAsk(backfillAsk: MutableState<Boolean>, value: Boolean): Unit {
    backfillAsk.value = value
}

fun readNotice(notice: MutableState<String?>): String? {
    return notice.value
}

fun setNotice(notice: MutableState<String?>, text: String?): Unit {
    notice.value = text
}

suspend fun loadInstruction(
    repository: JulesInstructionsRepository?,
    uuid: String,
    store: AuthStore,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    item: MutableState<InstructionDto?>,
): Unit {
    // With no repository, nothing happens: loading, error and the shown item keep their current
    // values.
    if (repository == null) return
    setLoading(loading, true)
    setError(error, null)
    try {
        val dto = repository.show(uuid)
        // The item is replaced only on success, so a failed fetch leaves the previously shown
        // instruction in place.
        setItem(item, dto)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        setError(error, store.errorText(e))
    }
    // This line runs after a success and after a caught failure, so the spinner stops in both
    // cases.
    setLoading(loading, false)
}

fun actOnInstruction(
    repo: JulesInstructionsRepository?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    uuid: String,
    nav: NavController,
    store: AuthStore,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    item: MutableState<InstructionDto?>,
    action: String,
): Unit {
    // A null repository returns before busy is set, so the screen is not left marked busy.
    if (repo == null) return
    val repo2 = repo
    setBusy(busy, true)
    // The call returns at once with busy still true, and the coroutine does the work.
    scope.launch {
        try {
            repo2.act(uuid, action)
            // Any action string other than "archive" is followed by a reload through
            // loadInstruction, which sets its own loading and error state.
            if (action != "archive") {
                loadInstruction(
                    repo2,
                    uuid,
                    store,
                    loading,
                    error,
                    item,
                )
            } else {
                // An archived instruction closes the screen instead of being reloaded.
                nav.popBackStack()
                return@launch
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // loadInstruction catches its own fetch errors, so this branch mainly reports failures
            // from act.
            setError(error, store.errorText(e))
        }
        setBusy(busy, false)
    }
}

fun onBackfillConfirm(
    scope: CoroutineScope,
    backfillAsk: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    repo: JulesInstructionsRepository?,
    uuid: String,
    store: AuthStore,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    item: MutableState<InstructionDto?>,
    since: String,
    mode: String,
): Unit {
    // The dialog flag and busy are both set before the launch, so the UI updates before the
    // request starts.
    setBackfillAsk(backfillAsk, false)
    setBusy(busy, true)
    scope.launch { runBackfill(repo, uuid, since, mode, store, notice, loading, error, item, busy) }
}

/** Lance le rattrapage, affiche la réponse du serveur en notice puis recharge la consigne. */
suspend fun runBackfill(
    repo: JulesInstructionsRepository?,
    uuid: String,
    since: String,
    mode: String,
    store: AuthStore,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    item: MutableState<InstructionDto?>,
    busy: MutableState<Boolean>,
) {
    try {
        // When the response has no message, the previous notice stays. A null repo skips the call
        // here, and loadInstruction also returns early.
        repo?.backfill(uuid, since, mode)?.message?.let { setNotice(notice, it) }
        loadInstruction(repo, uuid, store, loading, error, item)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        setError(error, store.errorText(e))
    }
    setBusy(busy, false)
}

/** Arrête le rattrapage en cours, affiche la réponse en notice puis recharge la consigne. */
internal suspend fun backfillRun(
    repo: JulesInstructionsRepository,
    uuid: String,
    store: AuthStore?,
    notice: MutableState<String?>,
    repository: JulesInstructionsRepository?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    item: MutableState<InstructionDto?>,
    busy: MutableState<Boolean>,
) {
    try {
        // This call goes through the non-null repo, while the reload below uses the separate
        // nullable repository.
        repo.cancelBackfill(uuid).message?.let { setNotice(notice, it) }
        // A null repository or a null show result keeps the current item. Unlike loadInstruction,
        // this reload does not touch loading or error.
        item.value = repository?.show(uuid) ?: item.value
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // When store is null, the raw exception message is shown instead.
        setError(error, store?.errorText(e) ?: e.message)
    }
    setBusy(busy, false)
}

fun setDraft(draft: MutableState<InstructionDraft?>, value: InstructionDraft): Unit {
    draft.value = value
}

/**
 * Passing null clears the estimate; setEstimateError accepts null in the same way to clear its
 * text.
 */
fun setEstimate(estimate: MutableState<BackfillEstimateDto?>, value: BackfillEstimateDto?): Unit {
    estimate.value = value
}

fun setEstimateError(estimateError: MutableState<String?>, text: String?): Unit {
    estimateError.value = text
}
