/*
 * Shows two confirmation dialogs for a buying invoice and leaves every outcome to the caller
 * through its callbacks. The refuse dialog keeps the typed reason in remembered state and
 * validates it again on each recomposition. It enables its confirm button only while
 * BuyingInvoiceReview.reasonError returns null, and it passes the trimmed reason to onConfirm. The
 * un-approve dialog takes no input and only reports confirm or dismiss.
 */
@file:JvmName("BuyingInvoiceReviewKt")

package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun BuyingRefuseDialog(onDismiss: () -> Unit, onConfirm: (reason: String) -> Unit) {
    // The reason starts empty and lives only as long as the dialog stays in composition, so
    // reopening the dialog starts over.
    var reason by remember { mutableStateOf("") }
    // Validation runs on the untrimmed text, while onConfirm receives the trimmed text. This one
    // value controls both the inline message and whether the confirm button is enabled.
    val error = BuyingInvoiceReview.reasonError(reason)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Refuser la facture") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "La facture passe « Refusée ». Le fournisseur devra émettre un avoir. " +
                        "Si elle vient de la plateforme e-facture, le refus et son motif lui sont transmis.",
                    color = KrmTheme.Gray.g700,
                    style = KrmTheme.bodyFont,
                )
                KrmTextField(
                    label = "Motif du refus *",
                    value = reason,
                    onValueChange = { reason = it },
                    placeholder = "Montant erroné, prestation non reçue…",
                    singleLine = false,
                    minLines = 2,
                )
                // The error is shown only once the user has started typing.
                if (reason.isNotEmpty() && error != null) {
                    Text(error, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(reason.trim()) }, enabled = error == null) { Text("Envoyer au refus") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Retour") } },
    )
}

/**
 * This dialog has no state of its own. Tapping outside it or tapping "Annuler" both call
 * onDismiss.
 */
@Composable
internal fun BuyingUnapproveDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dé-approuver cette facture ?") },
        text = {
            Text(
                "La facture repasse en brouillon et n'est plus comptabilisée tant qu'elle n'est pas ré-approuvée. " +
                    "C'est l'alternative au refus quand l'erreur peut être corrigée.",
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Dé-approuver") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
