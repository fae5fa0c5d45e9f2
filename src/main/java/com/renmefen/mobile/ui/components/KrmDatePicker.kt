package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Sélecteur de date natif (Material3 `DatePicker`).
 * Restitue des dates ISO `"YYYY-MM-DD"` (pas d'heure). [initial] pré-sélectionne
 * la date ; [onPicked] reçoit la date choisie (ou [initial] si aucune date n'est
 * sélectionnée), ou `null` pour effacer ; [onDismiss] ferme sans changement.
 */
@Composable
fun KrmDatePickerDialog(
    initial: String?,
    onDismiss: () -> Unit,
    onPicked: (String?) -> Unit,
) {
    // Le picker travaille en millisecondes UTC à minuit : on convertit l'ISO en
    // millis pour pré-sélectionner, puis l'inverse au moment de confirmer.
    val initialMillis = initial?.take(10)?.let {
        // A malformed value gives null, so the picker opens with nothing selected instead of
        // throwing; take(10) drops anything after the date part.
        runCatching {
            LocalDate.parse(it)
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val millis = state.selectedDateMillis
                val picked = millis?.let {
                    // Read back in UTC like the input, so the day does not shift with the device
                    // time zone; 0 ms gives 1970-01-01.
                    Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()
                } ?: initial
                onPicked(picked)
            }) { Text("OK") }
        },
        dismissButton = {
            Row {
                // Clear is offered only when there is a date to clear.
                if (initial != null) {
                    TextButton(onClick = { onPicked(null) }) { Text("Effacer") }
                }
                TextButton(onClick = onDismiss) { Text("Annuler") }
            }
        },
    ) { DatePicker(state = state) }
}
