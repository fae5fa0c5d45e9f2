package com.renmefen.mobile.ui.shell

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun SinceRow(
    date: String?,
    time: String,
    enabled: Boolean,
    onDate: (String?) -> Unit,
    onTime: (String) -> Unit,
) {
    val context = LocalContext.current
    var pickDate by remember { mutableStateOf(false) }
    // Falls back to the raw date text when it can't be parsed.
    val shown = date?.let {
        "${
            runCatching {
                LocalDate.parse(it).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH))
            }.getOrDefault(it)
        } $time"
    }
    // French default when neither key resolves.
    val sinceLabel = T.first("apply_since", "fields.apply_since")
        ?: "Retraiter aussi les mails reçus depuis…"
    KrmPickerRow(sinceLabel, shown, enabled = enabled, onClick = { pickDate = true })
    if (pickDate) {
        // The dialog flag is cleared first, and onDate gets null too. The time picker opens only
        // for a real date.
        KrmDatePickerDialog(date, onDismiss = { pickDate = false }, onPicked = { picked ->
            pickDate = false
            onDate(picked)
            if (picked != null) { // chain straight into the time picker
                // An unparseable time starts the picker at midnight.
                val init = runCatching { LocalTime.parse(time) }.getOrDefault(LocalTime.MIDNIGHT)
                // Built and shown imperatively from the callback, outside composition. Hours and
                // minutes are zero-padded with Locale.ROOT so digits stay ASCII, e.g. 9 and 5 give
                // "09:05". The final true selects a 24-hour clock.
                TimePickerDialog(
                    context,
                    { _, h, m -> onTime(String.format(Locale.ROOT, "%02d:%02d", h, m)) },
                    init.hour, init.minute, true,
                ).show()
            }
        })
    }
}

@Composable
internal fun BackfillModeChips(mode: String, onMode: (String) -> Unit) {
    // Review / apply chips, followed by the optional help text.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Any mode other than "apply", including an empty one, shows review as selected.
            KrmChip(T.first("mode_review", "reviews.mode_review") ?: "Contrôle", mode != "apply") { onMode("review") }
            KrmChip(T.first("mode_apply", "reviews.mode_apply") ?: "Appliquer", mode == "apply") { onMode("apply") }
        }
        // The help text has no fallback, so it shows only when a key resolves.
        T.first("backfill_mode_help", "reviews.backfill_mode_help")?.let {
            Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
        }
    }
}
