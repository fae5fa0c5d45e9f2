/*
 * Shows a bottom sheet that records a presence on the affaire identified by uuid, as one date plus
 * a time range within that day. The date, start, end, saving flag and error are remembered Compose
 * state. Each recomposition turns them into one problem message, and that message decides whether
 * the save button is enabled. save() runs in a coroutine: it turns the local date and times into
 * offset timestamps in the system zone and passes them to the repository. The date comes from a
 * Material3 dialog shown through showDatePicker, and each time comes from the platform dialog
 * opened by pickTime.
 */
package com.renmefen.mobile.ui.affaires

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

private val presenceDateFmt: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)
/**
 * 24-hour clock with zero padding, so 8:05 shows as 08:05.
 */
private val presenceTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Pointage de présence sur une affaire : une date + une plage horaire. Refuse le
 * futur, l'inversion de plage et le passage de minuit (plage = même jour).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AffairePresenceSheet(uuid: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val auth = LocalAuthStore.current
    val accent = krmPrimary
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes. It is null without a session, and then save() returns
    // without doing anything.
    val repo = remember(auth.session) { auth.session?.let { AffaireRepository(it) } }

    // Fixed at first composition. It serves as the initial date, the future-date check and the
    // upper bound of the date picker.
    val today = remember { LocalDate.now() }
    var date by remember { mutableStateOf(today) }
    var start by remember { mutableStateOf(LocalTime.of(8, 0)) }
    // Defaults to the current minute, so the starting range is 08:00 to now. If the sheet is
    // opened at 07:30, end is not after start, and the midnight message appears at once.
    var end by remember { mutableStateOf(LocalTime.now().withSecond(0).withNano(0)) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }

    val dateInFuture = date.isAfter(today)
    // Equal times count as crossing too, so 08:00–08:00 is rejected and any duration shown is
    // strictly positive.
    val crossesMidnight = !end.isAfter(start)
    // Only applies when the date is today; on a past date any end time up to 23:59 passes.
    val endInFuture = date == today &&
            LocalDateTime.of(date, end).isAfter(LocalDateTime.now())

    // The branch order picks the message when several checks fail: a future date hides the range
    // errors.
    val problem: String? = when {
        dateInFuture -> "Impossible de pointer une présence dans le futur : choisissez aujourd'hui ou une date passée."
        crossesMidnight -> "La plage ne peut pas franchir minuit : l'heure de départ doit être après l'arrivée, le même jour."
        endInFuture -> "L'heure de départ ne peut pas être dans le futur."
        else -> null
    }
    // Disabling while saving also stops a second submission during the network call.
    val canSave = problem == null && !saving

    val durationText = if (!crossesMidnight) {
        // For example, 08:00 to 17:30 is 570 minutes, which shows "9 h 30"; 08:00 to 16:00 is 480
        // minutes, which shows "8 h".
        val mins = Duration.between(start, end).toMinutes()
        if (mins % 60 == 0L) "${mins / 60} h" else "${mins / 60} h ${"%02d".format(mins % 60)}"
    } else null

    fun save() {
        val repo = repo ?: return
        // Repeats the button's enabled rule in case save is reached while the form is invalid or a
        // save is already running.
        if (!canSave) return
        scope.launch {
            saving = true; error = null
            try {
                val zone = ZoneId.systemDefault()
                // The offset comes from the system zone's rules on that date, giving a form like
                // ...T08:00:00+01:00, so daylight-saving changes are taken into account.
                val arrivedAt = ZonedDateTime.of(date, start, zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val leftAt = ZonedDateTime.of(date, end, zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                repo.recordPresence(uuid, arrivedAt, leftAt)
                onSaved()
            } catch (e: Exception) { error = auth.errorText(e) }
            saving = false
        }
    }

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.pageBackground
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(bottom = 8.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Pointer une présence", Modifier.weight(1f), color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(17, FontWeight.Bold))
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, null, tint = KrmTheme.Gray.g400) }
            }
            Column(
                Modifier.fillMaxWidth().padding(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing)
            ) {
                error?.let { KrmErrorBanner(it) }

                // Date + plage horaire
                KrmCard(padding = 12.dp) {
                    Text("PLAGE POINTÉE", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Date", Modifier.weight(1f), color = KrmTheme.Gray.g700, style = KrmTheme.bodyStrongFont)
                        // Turns "lundi …" into "Lundi …". A tap only sets the flag; the dialog
                        // itself is built at the end of the composable.
                        Text(date.format(presenceDateFmt).replaceFirstChar { it.uppercase() },
                            color = accent, style = KrmTheme.font(15, FontWeight.SemiBold),
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(KrmTheme.Gray.g100)
                                .clickable { showDatePicker = true }.padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("De", Modifier.weight(1f), color = KrmTheme.Gray.g700, style = KrmTheme.bodyStrongFont)
                        // The callback writes the state, so the next recomposition recomputes
                        // problem, canSave and durationText.
                        TimeChip(start.format(presenceTimeFmt)) { pickTime(context, start) { start = it } }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("À", Modifier.weight(1f), color = KrmTheme.Gray.g700, style = KrmTheme.bodyStrongFont)
                        TimeChip(end.format(presenceTimeFmt)) { pickTime(context, end) { end = it } }
                    }
                    // durationText is null whenever the range is rejected as crossing midnight.
                    if (durationText != null) {
                        Text("Durée : $durationText", color = KrmTheme.success, style = KrmTheme.captionFont)
                    }
                    Text("Le passage de minuit n'est pas autorisé : saisissez une plage comprise dans une même journée.",
                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                }

                if (problem != null) {
                    Text(problem, color = KrmTheme.danger, style = KrmTheme.captionFont)
                }

                Text(
                    "La présence est enregistrée comme suggestion : convertissez-la en heures depuis le Suivi des heures.",
                    color = KrmTheme.Gray.g500, style = KrmTheme.captionFont
                )

                // Follows canSave, so the button is disabled whenever a problem message is shown
                // or a save is in progress.
                KrmPrimaryButton(
                    text = if (saving) "Enregistrement…" else "Enregistrer la présence",
                    icon = Icons.Filled.MyLocation,
                    loading = saving, enabled = canSave, onClick = ::save
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // Sélecteur de date — plafonné à aujourd'hui (les jours futurs sont désactivés).
    if (showDatePicker) {
        // Bornes du futur, en UTC comme les millis des sélecteurs Material3 (minuit UTC).
        val todayMillis = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // This state is only composed while the dialog is open, so each opening starts from the
        // currently chosen date. Converting at UTC midnight matches the picker's millisecond
        // convention.
        val dp = rememberDatePickerState(
            initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                // todayMillis is today at UTC midnight. Today itself equals the bound and can be
                // chosen, while every later day is greater and disabled.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= todayMillis
                // Later years are hidden from the year list.
                override fun isSelectableYear(year: Int) = year <= today.year
            }
        )
        // On OK, a null selection leaves date unchanged. Otherwise the millis are read back at
        // UTC, the same offset used to write them, so the calendar day does not shift.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    dp.selectedDateMillis?.let { ms ->
                        date = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    showDatePicker = false
                }) { Text("OK", color = accent) }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Annuler") } }
        ) { DatePicker(state = dp, showModeToggle = false) }
    }
}

/** Ouvre le sélecteur d'heure système (24 h) pré-positionné sur [initial]. */
private fun pickTime(context: Context, initial: LocalTime, onPicked: (LocalTime) -> Unit) {
    // The true argument asks for 24-hour mode. Seconds and nanoseconds end up as zero, matching
    // how end is initialised.
    TimePickerDialog(context, { _, h, m -> onPicked(LocalTime.of(h, m)) },
        initial.hour, initial.minute, true).show()
}

@Composable
private fun TimeChip(text: String, onClick: () -> Unit) {
    Text(text, color = krmPrimary, style = KrmTheme.font(15, FontWeight.SemiBold),
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(KrmTheme.Gray.g100)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
}
