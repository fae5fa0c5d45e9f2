/*
 * Renders the editable fields of an agenda event: title, an all-day switch, start and end
 * date/time pickers, location and description, each followed by its error line. Every value lives
 * in a MutableState passed in by the caller, so each edit writes straight back to shared state and
 * the caller reads the results from there. The server form schema sc supplies each field's label
 * and enabled flag, and typed text passes through AgendaEventForm.clip before it is stored. Dates
 * are only signalled through pickingState, while times are picked here through context.pickTime.
 */
package com.renmefen.mobile.ui.agenda

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.ZoneId

/** Infos du rendez-vous (titre, journée entière, dates/heures, lieu, description). */
class AgendaEventInfoFields(
    private val sc: ServerFormSchema,
    private val zone: ZoneId?,
    private val titleState: MutableState<String>,
    private val watched: Map<String, Any?>,
    private val fieldErrsState: MutableState<FormFieldErrors>,
    private val allDayState: MutableState<Boolean>,
    private val context: Context,
    private val startDateState: MutableState<String>,
    private val pickingState: MutableState<String?>,
    private val startHmState: MutableState<String>,
    private val endDateState: MutableState<String>,
    private val endHmState: MutableState<String>,
    private val locationState: MutableState<String>,
    private val descriptionState: MutableState<String>,
) {
    /**
     * Emits the fields in a fixed top-to-bottom order, with each FieldErr call placed directly
     * after its field so an error for that key appears under it, drawn from the watched values and
     * the shared error state.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Typed text is not stored as-is: the previous and new values both go through
        // AgendaEventForm.clip with the schema, and its result becomes the title. Location and
        // description follow the same pattern.
        KrmTextField(
            value = titleState.value,
            onValueChange = { titleState.value = AgendaEventForm.clip(sc, "title", titleState.value, it) },
            label = AgendaEventForm.label(sc, "title", "Titre"),
            placeholder = "Ex. Rendez-vous chantier",
            enabled = isEditable(sc, "title"),
        )
        FieldErr(watched, fieldErrsState, "title")

        // The whole row is clickable, so tapping the label also toggles all-day. It checks the
        // same all_day editability as the switch, so a locked field cannot be flipped from either
        // control.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = isEditable(sc, "all_day")) { allDayState.value = !allDayState.value }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label turns muted gray when all_day is not editable, matching the disabled
            // switch.
            Text(
                AgendaEventForm.label(sc, "all_day", "Journée entière"),
                color = if (isEditable(sc, "all_day"))
                    KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                style = KrmTheme.bodyFont,
                modifier = Modifier.weight(1f),
            )
            Switch(
                checked = allDayState.value,
                onCheckedChange = { allDayState.value = it },
                enabled = isEditable(sc, "all_day"),
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Tapping does not open a date dialog here. It only sets pickingState to "start",
            // which leaves the dialog to whatever reads that shared state. The stored date string
            // is displayed through docFmtDate.
            KrmPickerRow(
                label = AgendaEventForm.label(sc, "start_at", "Début"),
                value = docFmtDate(startDateState.value),
                onClick = { pickingState.value = "start" },
                modifier = Modifier.weight(1f),
                enabled = isEditable(sc, "start_at"),
            )
            // For all-day events the time picker is not composed at all, so the start shows a date
            // only. startHmState keeps its last value while the picker is hidden.
            if (!allDayState.value) {
                // The time field's editability follows the start_at key, because date and time
                // share one schema field. pickTime opens on the current value and writes the
                // chosen time back.
                KrmPickerRow(
                    label = "Heure",
                    value = startHmState.value,
                    onClick = {
                        context.pickTime(startHmState.value) { startHmState.value = it }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = isEditable(sc, "start_at"),
                )
            }
        }
        FieldErr(watched, fieldErrsState, "start_at")

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Mirrors the start row but writes "end" to pickingState, so the same shared state
            // tells the two date pickers apart.
            KrmPickerRow(
                label = AgendaEventForm.label(sc, "end_at", "Fin"),
                value = docFmtDate(endDateState.value),
                onClick = { pickingState.value = "end" },
                modifier = Modifier.weight(1f),
                enabled = isEditable(sc, "end_at"),
            )
            if (!allDayState.value) {
                KrmPickerRow(
                    label = "Heure",
                    value = endHmState.value,
                    onClick = {
                        context.pickTime(endHmState.value) { endHmState.value = it }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = isEditable(sc, "end_at"),
                )
            }
        }
        FieldErr(watched, fieldErrsState, "end_at")

        KrmTextField(
            value = locationState.value,
            onValueChange = { locationState.value = AgendaEventForm.clip(sc, "location", locationState.value, it) },
            label = AgendaEventForm.label(sc, "location", "Lieu"),
            placeholder = "Adresse, salle…",
            enabled = isEditable(sc, "location"),
        )
        FieldErr(watched, fieldErrsState, "location")

        KrmTextField(
            value = descriptionState.value,
            onValueChange = {
                descriptionState.value = AgendaEventForm.clip(sc, "description", descriptionState.value, it)
            },
            label = AgendaEventForm.label(sc, "description", "Description"),
            enabled = isEditable(sc, "description"),
            minLines = 2,
        )
        FieldErr(watched, fieldErrsState, "description")

        // Écritures désactivées.
        if (!AgendaEventForm.canSubmit(sc))
            Text(
                "Votre compte ne permet pas d'enregistrer ce rendez-vous.",
                color = KrmTheme.warning, style = KrmTheme.captionFont,
            )

        // The zone note appears only when a company zone is set and is not equal to the device's
        // default ZoneId. For example, if the company zone is the same as the phone's zone,
        // nothing is shown. Otherwise the zone id is printed, so the user knows the times are not
        // in local time.
        val tz = zone?.takeIf { it != ZoneId.systemDefault() }
        tz?.let {
            Text(
                "Heures dans le fuseau de l'entreprise (${it.id}).",
                color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont,
            )
        }
    }
}
