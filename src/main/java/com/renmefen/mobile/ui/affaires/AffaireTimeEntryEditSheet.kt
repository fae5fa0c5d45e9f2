/*
 * Renders the edit form for one time entry, reading and writing MutableState holders owned by the
 * caller. Choosing a date only sets picking, so the caller must show the picker and write into
 * date. Saving checks the hours locally, clears editing, then passes a SaveAffaireTimeEntry call
 * to mutate together with the shared busy, error, banner, filter, data and loading states.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.forms.ServerFormValues
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

// Content of the sheet used to edit an existing time entry.
@Composable
internal fun ColumnScope.AffaireTimeEntryEditSheet(
    e: ATimeEntry,
    picking: MutableState<Boolean>,
    hours: MutableState<String>,
    description: MutableState<String>,
    billable: MutableState<Boolean>,
    localError: MutableState<String?>,
    repo: AffaireFieldRepository,
    scope: CoroutineScope,
    uuid: String,
    store: AuthStore,
    date: MutableState<String>,
    editing: MutableState<ATimeEntry?>,
    busyId: MutableState<Long?>,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    filter: MutableState<String>,
    data: MutableState<ATimeEntries?>,
    loading: MutableState<Boolean>
) {
    // Only local validation failures appear here, while the failures of the save itself go to the
    // separate error state handed to mutate.
    localError.value?.let { KrmErrorBanner(it) }
    Text(e.user?.name.orEmpty(), color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))

    DateRow("Date", date.value) { picking.value = true }
    KrmTextField("Heures", hours.value, { hours.value = it }, keyboardType = KeyboardType.Decimal)
    KrmTextField("Description", description.value, { description.value = it }, singleLine = false, minLines = 2)
    // The whole row toggles billable, so tapping the label also works, while the checkbox sets the
    // value it reports.
    Row(Modifier.fillMaxWidth().clickable { billable.value = !billable.value }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(billable.value, { billable.value = it })
        Text("Facturable", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
    }
    // An unparseable value gives null. For example, 0 fails h <= 0 and 25 fails h > 24. Either
    // case sets localError and returns with the sheet still open.
    KrmPrimaryButton("Enregistrer", icon = Icons.Filled.Save, onClick = {
        val h = ServerFormValues.number(hours.value)
        if (h == null || h <= 0 || h > 24) { localError.value = "Heures entre 0,01 et 24."; return@KrmPrimaryButton }
        editing.value = null
        mutate(repo, scope, store, busyId, error, banner, uuid, filter, data, loading, e.id, "Saisie modifiée.") {
            // A blank date falls back to the entry's stored date, or to an empty string when that
            // is null.
            SaveAffaireTimeEntry(uuid, e, h, date.value.ifBlank { e.date.orEmpty() }, description.value, billable.value)(it)
        }
    })
}
