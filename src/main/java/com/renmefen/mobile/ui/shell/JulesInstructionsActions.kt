/*
 * Runs the actions of the instructions screen against shared Compose state. load fetches the
 * user's and the company's instruction lists into state and publishes texts and the allowed-action
 * catalog to JulesInstructionsEvents. act sends an action from a coroutine and then reloads fresh
 * data. confirmAction clears the pending confirmation and then calls act, and ConfirmActionDialog
 * shows that confirmation. The caller owns the loading, error, busy and list states and passes
 * them into each call.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null value closes the dialog, and a pair holds the instruction and the action waiting for
 * confirmation.
 */
private fun setToConfirm(
    toConfirm: MutableState<Pair<InstructionDto, String>?>,
    pair: Pair<InstructionDto, String>?,
) {
    toConfirm.value = pair
}

internal suspend fun load(
    repository: JulesInstructionsRepository?,
    session: SessionStore.Session?,
    controller: NavController,
    store: AuthStore,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mine: MutableState<InstructionsListDto?>,
    company: MutableState<InstructionsListDto?>,
    fresh: Boolean,
) {
    // With no repository, nothing changes and the loading state keeps its current value.
    if (repository == null) return
    setLoading(loading, true)
    setError(error, null)
    try {
        val (m, c) = repository.mineAndCompany(fresh)
        mine.value = m
        company.value = c
        (m.texts ?: c?.texts)?.let { JulesInstructionsEvents.texts = InstructionTexts(it) }
        m.allowedActions?.let { JulesInstructionsEvents.actionCatalog = it }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Rethrowing cancellation keeps the coroutine cancelled instead of showing it as an error.
        throw e
    } catch (e: Exception) {
        // Backend without instructions support: mark the session and leave the screen.
        if (InstructionsLogic.isUnsupported(e)) {
            // This path returns before setLoading(loading, false), so loading stays true while the
            // screen is popped.
            session?.let { JulesInstructionsEvents.availability[it.id] = false }
            controller.popBackStack()
            return
        }
        // Other failures set an error message but keep the lists that were already shown.
        setError(error, store.errorText(e))
    }
    setLoading(loading, false)
}

internal fun act(
    repo: JulesInstructionsRepository?,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    store: AuthStore,
    session: SessionStore.Session?,
    nav: NavController,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mine: MutableState<InstructionsListDto?>,
    company: MutableState<InstructionsListDto?>,
    i: InstructionDto,
    action: String,
) {
    if (repo == null) return
    // While busy is true, the dialog's confirm button is disabled.
    setBusy(busy, true)
    scope.launch {
        try {
            repo.act(i.uuid, action)
            // load catches its own errors, so the catch below handles failures from repo.act.
            load(repo, session, nav, store, loading, error, mine, company, fresh = true)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(error, store.errorText(e))
        }
        // Runs after success or a handled failure, but not after cancellation, which leaves busy
        // true.
        setBusy(busy, false)
    }
}

/** Closes the confirmation and runs the confirmed action. */
internal fun confirmAction(
    i: InstructionDto,
    action: String,
    toConfirm: MutableState<Pair<InstructionDto, String>?>,
    repo: JulesInstructionsRepository?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: AuthStore,
    session: SessionStore.Session?,
    nav: NavController,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    mine: MutableState<InstructionsListDto?>,
    company: MutableState<InstructionsListDto?>,
) {
    // Clearing first closes the dialog before the request starts.
    setToConfirm(toConfirm, null)
    act(repo, scope, busy, store, session, nav, loading, error, mine, company, i, action)
}

/** Asks for confirmation before archiving or suspending an instruction. */
@Composable
internal fun ConfirmActionDialog(
    i: InstructionDto,
    action: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Any action other than "archive" gets the suspend label.
    val label = if (action == "archive") t("actions.archive", "Archiver") else t("actions.suspend", "Suspendre")
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                // Archive is shown in the danger colour, and every other action in the warning
                // colour.
                Text(label, style = KrmTheme.bodyFont, color = if (action == "archive") KrmTheme.danger else KrmTheme.warning)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(t("actions.cancel", "Annuler"), style = KrmTheme.bodyFont)
            }
        },
        title = { Text(i.title.orEmpty(), style = KrmTheme.headingFont) },
        text = {
            T.find(if (action == "archive") "confirm_archive" else "confirm_suspend")?.let {
                Text(it, style = KrmTheme.bodyFont)
            }
        },
    )
}
