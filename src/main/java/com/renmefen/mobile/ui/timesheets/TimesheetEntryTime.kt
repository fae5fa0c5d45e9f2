package com.renmefen.mobile.ui.timesheets

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.Duration
import java.time.LocalTime

/** Ouvre le sélecteur d'heure (24 h) sur [initial] ; l'heure choisie va à [onPicked]. */
internal fun pickTime(context: Context, initial: LocalTime, onPicked: (LocalTime) -> Unit) {
    TimePickerDialog(context, { _, h, m -> onPicked(LocalTime.of(h, m)) }, initial.hour, initial.minute, true).show()
}

/** Recalcule la durée depuis la plage début → fin, quand la fin suit le début. */
internal fun recomputeFromRange(start: MutableState<LocalTime>, end: MutableState<LocalTime>, hours: MutableState<Double>) {
    val minutes = Duration.between(start.value, end.value).toMinutes()
    if (minutes > 0) hours.value = minutes / 60.0
}

/** Pastille d'une heure de la plage. */
@Composable
internal fun TimeChip(label: String, onClick: () -> Unit) = KrmSoftChip(label = label, selected = false, onClick = onClick)

/** Couleurs des interrupteurs de la feuille (piste à la couleur de marque). */
@Composable
internal fun switchColors(): SwitchColors = SwitchDefaults.colors(checkedTrackColor = krmPrimary)
