/*
 * Lets the user resolve an element code, either typed or read by the device scanner, through the
 * repository's scan call, then hands the result to onResult. The code field and the error text are
 * remembered per value of scannedCode and scanError, so new values from the caller reset them. A
 * non-blank pre-scanned code is resolved as soon as the dialog opens. While a request runs, busy
 * disables the field and both buttons. Failures show as text under the field.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCodeScanner
import com.renmefen.mobile.ui.components.KrmScanOutcome
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * Scan d'un élément : lance le scanner de codes ou accepte un code saisi à la main,
 * puis résout le code côté serveur (`elements/scan`) et rend le résultat.
 */
@Composable
internal fun MaintScanDialog(
    repo: MaintenanceRepository?,
    onDismiss: () -> Unit,
    scannedCode: String?,
    scanError: String?,
    onResult: (MaintScanResultDto) -> Unit,
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on scannedCode, so a new scanned value replaces whatever was typed.
    var code by remember(scannedCode) { mutableStateOf(scannedCode.orEmpty()) }
    var error by remember(scanError) { mutableStateOf(scanError) }
    var busy by remember { mutableStateOf(false) }

    // Does nothing without a repository; otherwise it sets busy and clears the error before
    // launching, trims the code, and clears busy after either success or failure, including after
    // onResult returns.
    fun resolve(c: String) {
        val r = repo ?: return
        busy = true; error = null
        scope.launch {
            try { onResult(r.scan(c.trim())) } catch (e: Exception) { error = store.errorText(e) }
            busy = false
        }
    }
    // Un code déjà lu par le scanner est résolu dès l'ouverture.
    LaunchedEffect(scannedCode) { scannedCode?.takeIf { it.isNotBlank() }?.let { resolve(it) } }

    // Dismissal calls onDismiss directly, whatever the busy state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scanner un élément") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while busy, so the code cannot change during a request.
                OutlinedTextField(code, { code = it }, label = { Text("Code de l'élément") }, singleLine = true, enabled = !busy)
                error?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
            }
        },
        confirmButton = { TextButton({ resolve(code) }, enabled = !busy && code.isNotBlank()) { Text("Ouvrir") } },
        dismissButton = {
            TextButton({
                // The scan button sits in the dismiss slot. A read code fills the field and is
                // resolved at once, a failure shows its message, and a cancel changes nothing.
                KrmCodeScanner.scan(context) { outcome ->
                    when (outcome) {
                        is KrmScanOutcome.Code -> { code = outcome.value; resolve(outcome.value) }
                        is KrmScanOutcome.Failed -> error = outcome.message
                        KrmScanOutcome.Cancelled -> Unit
                    }
                }
            }, enabled = !busy) { Text("Scanner") }
        },
    )
}
