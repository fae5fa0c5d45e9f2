package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme
import java.util.concurrent.CancellationException

@Composable
internal fun BackfillDialog(
    estimate: suspend (String) -> BackfillEstimateDto,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var mode by remember { mutableStateOf("review") }
    val store = LocalAuthStore.current
    var date by remember { mutableStateOf<String?>(null) }
    var time by remember { mutableStateOf("00:00") }
    var est by remember { mutableStateOf<BackfillEstimateDto?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    val since = InstructionsLogic.sinceUtc(date, time)

    // Re-estimate whenever the chosen start moment changes.
    LaunchedEffect(since) {
        // Clear the previous result first, so a stale estimate never enables confirm and the
        // spinner shows while the new one loads.
        est = null
        err = null
        // With no start moment nothing is fetched; both stay null, so no spinner and confirm stays
        // disabled.
        val s = since ?: return@LaunchedEffect
        try {
            est = estimate(s)
        } catch (e: CancellationException) {
            // Rethrown so that leaving the dialog, or a new start moment restarting the effect,
            // cancels quietly instead of showing a cancellation as an error.
            throw e
        } catch (e: Exception) {
            err = store.errorText(e)
        }
    }

    val runLabel = T.first("backfill_run", "actions.backfill_run") ?: "Retraiter les mails"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (since != null) {
                        // The button is only enabled once an estimate has loaded for this start
                        // moment.
                        onConfirm(since, mode)
                    }
                },
                enabled = since != null && est != null,
            ) {
                Text(runLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Annuler")
            }
        },
        title = {
            Text(runLabel, style = KrmTheme.headingFont)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SinceRow(date, time, true, { date = it }, { time = it })
                BackfillModeChips(mode) { mode = it }
                // The spinner only shows while a request is pending.
                if (since != null && est == null && err == null) {
                    KrmLoading()
                }
                est?.let { EstimateBlock(it) }
                err?.let {
                    Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }
            }
        },
    )
}
