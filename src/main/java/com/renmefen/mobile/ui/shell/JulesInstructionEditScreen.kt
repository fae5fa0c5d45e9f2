/*
 * Shows the screen for creating a new instruction or, when editUuid is given, editing an existing
 * one. Every piece of editor state (text, draft, conflict, dry-run result, errors, backfill
 * estimate, saved warning) is remembered here and passed as mutable holders to
 * JulesInstructionEditContent. In edit mode, a launched effect first fills the draft from the
 * repository. A non-null savedWarning then shows a dialog whose close leaves the screen.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException

@Composable
fun JulesInstructionEditScreen(nav: NavController, scopeArg: String?, editUuid: String?) {
    val store = LocalAuthStore.current
    val session = store.session
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when the session id changes. It is null without a session,
    // and then the load effect below does nothing.
    val repo = remember(session?.id) { session?.let { JulesInstructionsRepository(it) } }

    val text = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf<InstructionDraft?>(null) }

    val conflict = remember { mutableStateOf<InstructionConflict?>(null) }
    val dry = remember { mutableStateOf<DryRunResultDto?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val savedWarning = remember { mutableStateOf<String?>(null) }
    val problems = remember { mutableStateOf<List<String>>(emptyList()) }

    val sinceDate = remember { mutableStateOf<String?>(null) }
    val sinceTime = remember { mutableStateOf("00:00") }
    val estimate = remember { mutableStateOf<BackfillEstimateDto?>(null) }
    val estimateError = remember { mutableStateOf<String?>(null) }
    // Without a scope argument, the draft uses the "mine" scope.
    val draftScope = scopeArg ?: "mine"

    // Loads the instruction being edited into the draft.
    LaunchedEffect(repo, editUuid) {
        // With no session, or for a new instruction, nothing is loaded and the draft stays null.
        if (repo == null || editUuid == null) return@LaunchedEffect
        busy.value = "load"
        try {
            draft.value = InstructionsLogic.draftFrom(repo.show(editUuid))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { error.value = store.errorText(e) }
        // Reached after both a successful load and an ordinary failure, so the "load" busy marker
        // is cleared either way.
        busy.value = null
    }

    val moduleOpts = T.group("modules")

    val triggerOpts = T.group("triggers")
    val current = draft.value
    // takeIf yields null when editUuid is set, so editing falls back to the edit label.
    val title = t("actions.new", "Nouvelle consigne").takeIf { editUuid == null } ?: t("actions.edit", "Modifier")
    KrmScaffold(title = title, onBack = { nav.popBackStack() }) {
        JulesInstructionEditContent(
            padding = it,
            repo = repo, scope = scope, store = store, draftScope = draftScope,
            current = current, moduleOpts = moduleOpts, triggerOpts = triggerOpts,
            editUuid = editUuid, nav = nav, error = error, busy = busy, text = text,
            draft = draft, conflict = conflict, problems = problems, dry = dry,
            fieldErrors = fieldErrors,
            sinceDate = sinceDate, sinceTime = sinceTime, estimate = estimate,
            estimateError = estimateError, savedWarning = savedWarning,
        )
    }
    // Both dismissing and pressing OK clear the warning and pop the back stack.
    savedWarning.value?.let { w ->
        AlertDialog(
            onDismissRequest = { savedWarning.value = null; nav.popBackStack() },
            confirmButton = { TextButton(onClick = { savedWarning.value = null; nav.popBackStack() }) { Text("OK", style = KrmTheme.bodyFont) } },
            text = { Text(w, style = KrmTheme.bodyFont) })
    }
}
