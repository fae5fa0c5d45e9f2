/*
 * Collects a signer's name, e-mail and function in a dialog, then asks the repository to send a
 * maintenance passage for signature; it also formats passage date-times for display. The dialog
 * keeps its fields, a sending flag and an error text in remembered Compose state. The send button
 * validates the input, runs the repository call in a coroutine tied to the composition, and passes
 * the result and the trimmed e-mail to onSent. While a send is running, dismissal and both buttons
 * are blocked, and any exception becomes the banner message.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// Formats an ISO date-time (with or without offset) for display; null when blank or unparseable.
internal fun passageDateTime(raw: String?, dateOnly: Boolean = false): String? {
    // Whitespace-only input returns null before any parsing is tried.
    val t = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // The full variant writes the date, then the literal 'à', then the 24-hour HH:mm time.
    val fmt = DateTimeFormatter.ofPattern(if (dateOnly) "dd/MM/yyyy" else "dd/MM/yyyy 'à' HH:mm", Locale.FRANCE)
    // The offset form is tried first. If it throws, the text is parsed again as a local date-time
    // with a space turned into 'T', so both separators work. A second failure gives null.
    return runCatching { OffsetDateTime.parse(t).format(fmt) }
        .recoverCatching { LocalDateTime.parse(t.replace(' ', 'T')).format(fmt) }
        .getOrNull()
}

@Composable
internal fun PassageSendForSignatureDialog(
    repo: MaintenanceRepository?,
    scheduleUuid: String,
    recipient: PassageSignatureRecipientDto?,
    functionRequired: Boolean,
    onDismiss: () -> Unit,
    onSent: (PassageSendForSignatureResultDto?, String) -> Unit,
) {
    val authStore = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The fields take the recipient's values only on first composition, because remember has no
    // key; a later recipient does not overwrite typed text.
    var name by remember { mutableStateOf(recipient?.name.orEmpty()) }
    var email by remember { mutableStateOf(recipient?.email.orEmpty()) }
    var function by remember { mutableStateOf(recipient?.function.orEmpty()) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Back presses and outside taps are ignored while sending, since the current sending value is
    // read each time.
    val dismiss = remember(onDismiss) { { if (!sending) onDismiss() } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val r = repo ?: return@TextButton
                    if (name.isBlank() || email.isBlank()) {
                        // Blank-only text counts as missing, and these two fields are checked
                        // before the function.
                        error = "Nom et e-mail du signataire requis."
                        return@TextButton
                    }
                    if (functionRequired && function.isBlank()) {
                        error = "La fonction du signataire est obligatoire."
                        return@TextButton
                    }
                    sending = true
                    scope.launch {
                        try {
                            // A blank function is sent as null, so an optional empty function is
                            // sent as absent.
                            val result = r.sendInspectionForSignature(
                                scheduleUuid, name.trim(), email.trim(), function.trim().ifBlank { null },
                            )
                            // onSent runs only if the call returns without throwing; the result
                            // itself may be null.
                            onSent(result, email.trim())
                        } catch (e: Exception) {
                            error = e.message ?: "Envoi impossible."
                        } finally {
                            // Reset in finally so the buttons come back after both success and
                            // failure.
                            sending = false
                        }
                    }
                },
                enabled = !sending,
            ) {
                Text(if (sending) "Envoi…" else "Envoyer")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending) {
                Text("Annuler")
            }
        },
        title = { Text("Envoyer pour signature") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    "Le client reçoit un lien pour consulter le rapport et signer. Le passage est verrouillé en attendant.",
                    color = KrmTheme.Gray.g600, style = KrmTheme.captionFont,
                )
                // Shows the latest validation or send error until another one replaces it.
                error?.let { KrmErrorBanner(it) }
                KrmTextField("Nom du signataire", name, { name = it })
                KrmTextField(
                    "E-mail", email, { email = it },
                    keyboardType = KeyboardType.Email,
                )
                // The label follows functionRequired, matching the check in the send button.
                KrmTextField(
                    if (functionRequired) "Fonction" else "Fonction (facultatif)",
                    function, { function = it },
                )
            }
        },
    )
}
