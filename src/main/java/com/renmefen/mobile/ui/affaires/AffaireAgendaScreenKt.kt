package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import java.time.ZoneId

// Bottom sheet to create or edit an agenda event.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EventFormSheet(
    uuid: String,
    ev: AEvent?,
    calendars: List<ACalendar>,
    zone: ZoneId,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session changes, and null when there is no session.
    val repo = remember(store.session) { store.session?.let { AffaireFieldRepository(it) } }

    // Valeurs initiales : événement existant → ses champs ; création → défauts.
    val initStart = remember(ev, zone) { localParts(ev?.startAt, zone) }
    // Only the time part of the end is used, because the form has a single date taken from the
    // start.
    val initEnd = remember(ev, zone) { localParts(ev?.endAt, zone) }
    // The State holders are kept next to the delegated vars so that save can read and write the
    // current values. They are remembered without keys, so a later change of ev or calendars does
    // not reset fields after the first composition.
    val titleState = remember { mutableStateOf(ev?.title ?: "") }
    var title by titleState
    // Falls back to the first calendar. It stays null when the event has none and the list is
    // empty.
    val calendarIdState = remember { mutableStateOf(ev?.calendarId ?: calendars.firstOrNull()?.id) }
    var calendarId by calendarIdState
    // The default is tomorrow in yyyy-MM-dd form, taken from the device clock and not from zone.
    val dateState = remember { mutableStateOf(initStart?.first ?: LocalDate.now().plusDays(1).toString()) }
    var date by dateState
    val allDayState = remember { mutableStateOf(ev?.allDay == true) }
    var allDay by allDayState
    // Defaults to a one-hour slot from 09:00 to 10:00 when creating.
    val startState = remember { mutableStateOf(initStart?.second ?: "09:00") }
    var start by startState
    val endState = remember { mutableStateOf(initEnd?.second ?: "10:00") }
    var end by endState
    val locationState = remember { mutableStateOf(ev?.location ?: "") }
    var location by locationState
    val descriptionState = remember { mutableStateOf(ev?.description ?: "") }
    var description by descriptionState
    var picking by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // The sheet opens fully expanded, so the form is never shown half-height.
    KrmModalBottomSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true), KrmTheme.pageBackground) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (ev == null) "Planifier un rendez-vous" else "Modifier le rendez-vous",
                    modifier = Modifier.weight(1f), style = KrmTheme.font(17, FontWeight.Bold), color = KrmTheme.Gray.g900,
                )
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, null) }
            }
            // A bounded height is needed so that verticalScroll works inside the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 640.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                error?.let { KrmErrorBanner(it) }

                KrmTextField(label = "Objet *", value = title, onValueChange = { title = it }, placeholder = "Ex. Réunion de chantier, visite client")

                // Choix de l'agenda.
                Text("AGENDA", style = KrmTheme.labelFont, color = KrmTheme.Gray.textMuted)
                // Scrolls sideways so that many calendars stay reachable on one line.
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    calendars.forEach { c ->
                        val label = c.name ?: "Agenda"
                        // No chip is selected when calendarId matches none of the listed ids.
                        KrmChip(label = label, selected = calendarId == c.id, onClick = { calendarId = c.id })
                    }
                }

                // Date (sélecteur calendaire KRM).
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { picking = true }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(20.dp), tint = krmPrimary)
                    // Shows the raw stored string when docFmtDate cannot format it.
                    Text(docFmtDate(date) ?: date, style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                }

                // Toute la journée.
                Row(modifier = Modifier.fillMaxWidth().clickable { allDay = !allDay }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = allDay, onCheckedChange = { allDay = it })
                    Text("Toute la journée", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                }

                // The start and end times are only hidden for all-day events. Their values stay in
                // state and are still handed to save.
                if (!allDay) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        KrmSecondaryButton(
                            text = "Début $start",
                            modifier = Modifier.weight(1f),
                            onClick = { pickTime(context, start) { start = it } },
                        )
                        KrmSecondaryButton(
                            text = "Fin $end",
                            modifier = Modifier.weight(1f),
                            onClick = { pickTime(context, end) { end = it } },
                        )
                    }
                }

                KrmTextField(label = "Lieu", value = location, onValueChange = { location = it }, placeholder = "Adresse du chantier, bureau…")
                KrmTextField(label = "Description", value = description, onValueChange = { description = it }, singleLine = false, minLines = 2)

                KrmPrimaryButton(
                    text = if (busy) "Enregistrement…" else if (ev == null) "Planifier" else "Enregistrer",
                    icon = Icons.Filled.Save,
                    loading = busy,
                    enabled = title.isNotBlank(),
                    onClick = {
                        save(repo, store, scope, calendarIdState, titleState, errorState, allDayState, endState, startState, zone, dateState, locationState, descriptionState, ev, uuid, onSaved, busyState)
                    },
                )
            }
        }
    }

    // The date picker is shown outside the sheet. Confirming with null keeps the previous date but
    // still closes the dialog.
    if (picking) {
        KrmDatePickerDialog(
            initial = date,
            onDismiss = { picking = false },
            onPicked = { v -> v?.let { date = it }; picking = false },
        )
    }
}
