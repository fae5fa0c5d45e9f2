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
fun DocCancelDialog(isInvoice: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    // Confirm stays disabled while the reason is blank, and it passes the trimmed reason.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(reason.trim()) }, enabled = reason.isNotBlank()) { Text("Confirmer l'annulation") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Retour") } },
        title = { Text("Annuler le document") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (isInvoice) "La facture passe « Annulée » et un avoir est généré pour les quantités restantes."
                    else "Le document passe « Annulé ».",
                    style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700,
                )
                KrmTextField(
                    label = "Motif *", value = reason, onValueChange = { reason = it },
                    placeholder = "Erreur de saisie, demande du client…",
                    singleLine = false, minLines = 2,
                )
            }
        },
    )
}

/**
 * Matching ignores case. Unknown actions get spaces for underscores and a capital first letter, so
 * "status_changed" becomes "Status changed". Null becomes "Événement".
 */
internal fun historyActionLabel(action: String?): String = when (action?.lowercase()) {
    "created", "create" -> "Création"
    "updated", "update" -> "Modification"
    "validated", "validate" -> "Validation"
    "sent", "send" -> "Envoi"
    "paid", "payment" -> "Règlement"
    "cancelled", "cancel" -> "Annulation"
    "deleted", "delete" -> "Suppression"
    "accepted", "accept" -> "Acceptation"
    "declined", "decline" -> "Refus"
    "converted", "convert" -> "Conversion"
    else -> action?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Événement"
}

/**
 * Anything that is not a Map, including null, yields an empty list.
 */
internal fun changedFields(changes: Any?): List<String> {
    @Suppress("UNCHECKED_CAST")
    val m = changes as? Map<Any?, Any?> ?: return emptyList()
    // Keys come from the "new" map, else from "attributes", else from the top-level map itself.
    // For example, {"new": {"status": …, "updated_at": …}} yields ["status"].
    val inner = ((m["new"] as? Map<Any?, Any?>) ?: (m["attributes"] as? Map<Any?, Any?>) ?: m).keys
        .mapNotNull { it?.toString() }
    // "old" and "new" are dropped because the top-level fallback can still hold those wrapper
    // keys. Timestamps are dropped too, and at most 8 names are kept.
    return inner.filter { it !in setOf("old", "new", "updated_at", "created_at") }.take(8)
}
