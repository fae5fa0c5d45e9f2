/*
 * Bottom sheet that edits one project expense and can delete it. Amount, note and billable flag
 * are copied into local state, edited in place, and sent only when Enregistrer is pressed; a newly
 * picked receipt image is uploaded right after the update. Save and delete both go through the
 * local run helper. It marks the sheet busy, calls onSaved on success and shows store.errorText on
 * failure.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.UploadFile
import com.renmefen.mobile.ui.components.KrmCheckboxRow
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLabel
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.ged.SheetHeader
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/** Modification d'une dépense : montant, note, facturable, justificatif ; suppression. */
@Composable
internal fun ProjectExpenseEditSheet(
    repo: ProjectRepository?, projectUuid: String, expense: ProjectExpense, canUpdate: Boolean, canDelete: Boolean,
    onDismiss: () -> Unit, onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Fields are seeded from expense on first composition only; remember has no key, so a later
    // expense argument does not reset them.
    val amount = remember { mutableStateOf(expense.amount?.toString() ?: "") }
    val description = remember { mutableStateOf(expense.description ?: "") }
    val billable = remember { mutableStateOf(expense.isBillable == true) }
    // Null means no new receipt was chosen, and nothing is uploaded on save.
    val photo = remember { mutableStateOf<UploadFile?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf("") }
    // Runs block against the repository in the composition scope; with a null repo nothing is
    // launched. onSaved is reached only if block finishes, any Exception becomes the error banner
    // text, and busy is cleared on both paths.
    fun run(block: suspend (ProjectRepository) -> Unit) {
        val r = repo ?: return
        scope.launch {
            busy.value = true; error.value = null
            try { block(r); onSaved() } catch (e: Exception) { error.value = store.errorText(e) }
            busy.value = false
        }
    }
    // Swipe or outside-tap dismissal is ignored while a request runs.
    KrmModalBottomSheet(onDismissRequest = { if (!busy.value) onDismiss() }) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetHeader("Dépense", onClose = onDismiss)
            error.value?.let { KrmErrorBanner(it) }
            KrmLabel("Montant", required = true)
            KrmTextField(value = amount.value, onValueChange = { amount.value = it }, keyboardType = KeyboardType.Decimal)
            KrmLabel("Note")
            KrmTextField(value = description.value, onValueChange = { description.value = it }, singleLine = false)
            KrmCheckboxRow("Facturable client", "Refacturer cette dépense au client du projet.", billable.value) { billable.value = it }
            if (canUpdate) {
                KrmLabel("Justificatif (image)")
                ProjectPhotoPicker(value = photo.value, prefix = "depense", onRemove = { photo.value = null }, onChanged = { photo.value = it })
                // Validation happens on click: text that projParseDecimal cannot read, or that
                // reads as a negative number, sets an error and sends nothing; zero passes.
                KrmPrimaryButton("Enregistrer", loading = busy.value, enabled = !busy.value, onClick = {
                    val a = projParseDecimal(amount.value)
                    if (a == null || a < 0) { error.value = "Montant illisible."; return@KrmPrimaryButton }
                    run { r ->
                        r.updateProjectExpense(projectUuid, expense, mapOf("amount" to a, "description" to description.value.trim(), "is_billable" to billable.value))
                        // The upload follows the update in the same block. A failed update skips
                        // it, while a failed upload leaves the update applied and onSaved
                        // uncalled.
                        photo.value?.let { r.attachProjectExpenseFile(projectUuid, expense, it, info) }
                    }
                })
            }
            // Deletion has no confirmation step and also ends in onSaved through run.
            if (canDelete) TextButton(onClick = { run { r -> r.deleteProjectExpense(projectUuid, expense) } }, enabled = !busy.value) {
                Text("Supprimer la dépense", color = KrmTheme.danger)
            }
        }
    }
}
