/*
 * Shows a card with a multiline text field and a reformulate button for describing a Jules
 * instruction. The button sends the trimmed text and draftScope to the repository's draft call,
 * then stores the returned draft, conflict and problems in the caller's states.
 * runJulesInstructionEdit wraps each such action: busy holds the action's name while it runs, and
 * any non-null busy value disables both the field and the button.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.JulesInstructionEditItem(
  jules: JulesInstructionsRepository?,
  scope: CoroutineScope,
  store: AuthStore,
  draftScope: String,
  text: MutableState<String>,
  busy: MutableState<String?>,
  draft: MutableState<InstructionDraft?>,
  conflict: MutableState<InstructionConflict?>,
  structuralIssues: MutableState<List<String>>,
  dryRun: MutableState<DryRunResultDto?>,
  fieldErrors: MutableState<Map<String, String>>,
  error: MutableState<String?>,
) {
  KrmCard(padding = 14.dp) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      KrmTextField(
        t("fields.text", "Que doit faire Jules ?"),
        text.value,
        { text.value = it },
        singleLine = false,
        minLines = 3,
        enabled = busy.value == null,
      )
      KrmSecondaryButton(
        text = t("actions.reformulate", "Reformuler"),
        icon = Icons.Filled.AutoAwesome,
        enabled = busy.value == null && text.value.isNotBlank() && jules != null,
        onClick = {
          runJulesInstructionEdit(
            scope,
            busy,
            error,
            store,
            fieldErrors,
            "draft",
          ) {
            // The button is already disabled when jules is null, but the lambda captured the
            // value, so a null here just ends the block without error.
            val repository = jules ?: return@runJulesInstructionEdit
            val response = repository.draft(text.value.trim(), draftScope)
            draft.value = response.draft
            conflict.value = response.conflict
            structuralIssues.value = response.problems
            // The earlier dry run and field errors are cleared so none of them stays on screen
            // next to the new draft.
            dryRun.value = null
            fieldErrors.value = emptyMap()
          }
        },
      )
      // The spinner appears only when busy holds "draft", not for other action names that may
      // share the same busy state.
      if (busy.value == "draft") KrmLoading()
    }
  }
}

/**
 * Runs one edit action in [scope]: busy holds its name meanwhile, and a failure lands in error
 * (and fieldErrors for the server's per-field messages).
 */
internal fun runJulesInstructionEdit(
  scope: CoroutineScope,
  busy: MutableState<String?>,
  error: MutableState<String?>,
  store: AuthStore,
  fieldErrors: MutableState<Map<String, String>>,
  action: String,
  block: suspend () -> Unit,
) {
  // Both assignments run before launch, so controls are disabled and the old error is gone before
  // the coroutine starts.
  busy.value = action
  error.value = null
  scope.launch {
    try {
      block()
    } catch (e: CancellationException) {
      // Cancellation is rethrown so it propagates and is not turned into error text; busy is then
      // left unchanged.
      throw e
    } catch (e: Exception) {
      // Only an ApiException fills fieldErrors; other failures keep the previous map and only set
      // the error text.
      if (e is ApiException) fieldErrors.value = e.fieldErrors
      error.value = store.errorText(e)
    }
    busy.value = null
  }
}
