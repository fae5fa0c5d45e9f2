/*
 * A modal bottom sheet that hosts a caller-supplied form. It shows a title, the caller's fields,
 * an optional error banner and a submit button. When onDelete is given it also shows a delete
 * button that first opens a confirmation dialog. The caller owns all form state, busy and error.
 * Only the open or closed state of the confirmation is kept here.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

/** Feuille de formulaire commune : titre, champs, erreur, bouton d'envoi et suppression confirmée. */
@Composable
fun ProjFormSheet(
    title: String,
    busy: Boolean,
    error: String?,
    submitLabel: String,
    canSubmit: Boolean,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
    deleteMessage: String,
    onDelete: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Whether the delete confirmation is showing. It is remembered here so that the dialog
    // survives recompositions caused by busy or error changes.
    var confirm by remember { mutableStateOf(false) }
    KrmModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = KrmTheme.titleFont)
            content()
            if (error != null) KrmErrorBanner(error)
            KrmPrimaryButton(submitLabel, Modifier.fillMaxWidth(), loading = busy, enabled = canSubmit, onClick = onSubmit)
            // Disabled while busy, so a delete cannot be requested while another action is
            // running.
            if (onDelete != null) TextButton(onClick = { confirm = true }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Supprimer", color = KrmTheme.danger)
            }
        }
    }
    // The dialog sits outside the sheet's content and is shown only when a delete callback exists.
    // The confirm button clears the flag before calling onDelete, so the dialog is gone even if
    // the callback leads to the sheet being dismissed.
    if (confirm && onDelete != null) AlertDialog(
        onDismissRequest = { confirm = false },
        text = { Text(deleteMessage) },
        confirmButton = { TextButton(onClick = { confirm = false; onDelete() }) { Text("Supprimer", color = KrmTheme.danger) } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("Annuler") } },
    )
}
