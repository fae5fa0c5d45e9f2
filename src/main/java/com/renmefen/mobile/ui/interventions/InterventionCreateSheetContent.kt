/*
 * Renders the form for creating or editing an intervention inside a bottom sheet, while the caller
 * owns nearly all of its state. Text fields, pickers and flags arrive as MutableState and are
 * bound to local delegates, so every keystroke or selection writes straight back into the caller's
 * state. The sheet never opens pickers or the line editor itself; it only raises flags such as
 * showCategoryPicker, pickingDate, showTechPicker, and showItemSheet with editingIndex, and the
 * caller reacts to them. Access rights come from editable, labels from lbl, length limits from
 * clip and saving from save gated by canSave, while FieldError shows a client error only once a
 * value is typed and otherwise the server error.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.EditLockBanner
import com.renmefen.mobile.ui.components.EditLockController
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.LineDiscount
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.shell.KrmJulesSheetButton
import com.renmefen.mobile.ui.shell.JulesPrefillBanner
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Contenu du bottom sheet de création / édition d'intervention. L'état du
 * formulaire, les libellés, les droits d'édition et l'enregistrement sont
 * fournis par l'appelant.
 */
@Composable
internal fun InterventionCreateSheetContent(
    editing: InterventionDetail?,
    onDismiss: () -> Unit,
    editLock: EditLockController,
    schema: ServerFormSchema?,
    categoryOptions: List<Pair<Long, String>>,
    techOptions: List<Pair<Long, String>>,
    items: SnapshotStateList<InterventionItemInput>,
    fieldErrors: Map<String, String>,
    formValues: Map<String, Any?>,
    canSave: Boolean,
    changes: Map<String, Any?>,
    julesBanner: String?,
    julesCustomerNote: String?,
    error: String?,
    dateState: MutableState<String>,
    startTimeState: MutableState<String>,
    endTimeState: MutableState<String>,
    locationState: MutableState<String>,
    descriptionState: MutableState<String>,
    customerLabelState: MutableState<String?>,
    customerIdState: MutableState<Long?>,
    customerUuidState: MutableState<String?>,
    serverErrors: MutableState<FormFieldErrors>,
    custQueryState: MutableState<String>,
    custHitsState: MutableState<List<InterventionCustomerHit>>,
    categoryId: Long?,
    showCategoryPickerState: MutableState<Boolean>,
    pickingDateState: MutableState<Boolean>,
    assignedTo: Long?,
    showTechPickerState: MutableState<Boolean>,
    statusOptions: List<Pair<String, String>>,
    statusState: MutableState<String>,
    statusTouchedState: MutableState<Boolean>,
    editingIndexState: MutableState<Int?>,
    showItemSheetState: MutableState<Boolean>,
    totalHt: Double,
    saving: Boolean,
    lbl: (key: String, fallback: String) -> String,
    editable: (key: String) -> Boolean,
    clip: (key: String, current: String, input: String) -> String,
    save: () -> Unit,
) {
    // Each `by` delegation reads and writes the caller's MutableState, so values survive
    // recomposition only because the caller holds them; apart from the two scroll states, this
    // function remembers nothing of its own.
    var date by dateState
    var startTime by startTimeState
    var endTime by endTimeState
    var location by locationState
    var description by descriptionState
    var customerLabel by customerLabelState
    var customerId by customerIdState
    var customerUuid by customerUuidState
    var custQuery by custQueryState
    var custHits by custHitsState
    var showCategoryPicker by showCategoryPickerState
    var pickingDate by pickingDateState
    var showTechPicker by showTechPickerState
    var status by statusState
    var statusTouched by statusTouchedState
    var editingIndex by editingIndexState
    var showItemSheet by showItemSheetState

    // navigationBarsPadding and imePadding keep the scrolling body and the save button above the
    // system bar and the on-screen keyboard.
    Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(bottom = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only the nullness of editing picks the title; the same check later decides whether
            // the edit lock banner, the technician picker and the "Enregistrer" button appear
            // instead of the create button.
            Text(
                if (editing != null) "Modifier l'intervention" else "Nouvelle intervention",
                Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(17, FontWeight.Bold),
            )
            KrmJulesSheetButton()
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, null) }
        }
        // The header row sits outside this column, so the title and close button stay fixed while
        // only the form body scrolls.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
        ) {
            julesBanner?.let { JulesPrefillBanner(it, julesCustomerNote) }
            error?.let { KrmErrorBanner(it) }
            // Édition d'un enregistrement existant : bannière de verrou d'édition.
            if (editing != null) {
                // Only keys in the merged map whose value is a String are applied: date and times
                // go through InterventionEdit normalisers, location and description are copied as
                // they are, and missing or non-string keys leave the current value untouched;
                // customer, category, status and lines are not changed by this callback.
                EditLockBanner(editLock) { merged ->
                    (merged["intervention_date"] as? String)?.let { date = InterventionEdit.date(it) }
                    (merged["start_time"] as? String)?.let { startTime = InterventionEdit.time(it) }
                    (merged["end_time"] as? String)?.let { endTime = InterventionEdit.time(it) }
                    (merged["location"] as? String)?.let { location = it }
                    (merged["description"] as? String)?.let { description = it }
                }
            }
            // A null schema shows no warning; the message is text only, and the save button still
            // depends solely on canSave.
            if (schema != null && !schema.canSubmit) {
                Text(
                    "Votre compte ne permet pas d'enregistrer cette intervention.",
                    color = KrmTheme.warningText,
                    style = KrmTheme.captionFont,
                )
            }

            // — Client —
            KrmSectionLabel(lbl("customer_id", "Client"), Modifier.padding(0.dp))
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    customerLabel ?: "Aucun client",
                    Modifier.weight(1f),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.bodyFont,
                )
                // Clearing id, uuid and label together keeps the three customer fields consistent,
                // and the null label falls back to "Aucun client"; the button appears only when a
                // customer is set and the field is editable.
                if (customerId != null && editable("customer_id")) {
                    TextButton(onClick = {
                        customerId = null
                        customerUuid = null
                        customerLabel = null
                    }) { Text("Changer") }
                }
            }
            // Passing an empty value means the client error for this picker field is never shown,
            // because takeIf on a blank value yields null; for example fieldErrors["customer_id"]
            // = "Requis" with value "" falls through to the server message.
            FieldError(fieldErrors, formValues, serverErrors, "customer_id", "")
            // Typing only updates custQuery; custHits is read here but filled by the caller, and
            // the field is disabled when customer_id is not editable.
            KrmTextField(
                label = "Rechercher un client",
                value = custQuery,
                onValueChange = { custQuery = it },
                placeholder = "Société, nom, e-mail, code…",
                enabled = editable("customer_id"),
            )
            // Hit rows are clickable even when customer_id is not editable, because only the
            // search field and the "Changer" button check editable.
            custHits.forEach { hit ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(KrmTheme.cardBackground)
                        .clickable {
                            // Id, uuid and label are set together so the three customer fields
                            // stay consistent. The label is the non-blank name, otherwise the
                            // non-blank email, otherwise the same id fallback as the row.
                            customerId = hit.id
                            customerUuid = hit.uuid
                            customerLabel = hit.name?.takeIf { it.isNotBlank() }
                                ?: hit.email?.takeIf { it.isNotBlank() }
                                ?: "Client #${hit.id}"
                            // Emptying both the query and the hits removes the result list once a
                            // customer has been picked.
                            custQuery = ""
                            custHits = emptyList()
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Nom s'il existe, sinon repli neutre sur l'identifiant.
                    Text(
                        hit.name?.takeIf { it.isNotBlank() } ?: "Client #${hit.id}",
                        color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(14, FontWeight.Medium),
                    )
                    // The e-mail line is drawn only for a non-blank address, so a hit with neither
                    // name nor e-mail shows just "Client #id".
                    hit.email?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                    }
                }
            }

            // — Détails —
            KrmSectionLabel("Détails", Modifier.padding(0.dp))
            // The displayed name is found by matching categoryId against categoryOptions; a null
            // id or an id absent from the list gives null, and the placeholder is shown.
            KrmPickerRow(
                label = lbl("category_id", "Catégorie"),
                value = categoryOptions.firstOrNull { it.first == categoryId }?.second,
                placeholder = "— Aucune —",
                enabled = editable("category_id"),
                onClick = { showCategoryPicker = true },
            )
            FieldError(fieldErrors, formValues, serverErrors, "category_id", "")
            // The date state keeps the raw string and interventionFmtDate only formats it for
            // display; the click sets pickingDate so the caller can show its date picker.
            KrmPickerRow(
                label = lbl("intervention_date", "Date"),
                value = interventionFmtDate(date),
                enabled = editable("intervention_date"),
                onClick = { pickingDate = true },
            )
            FieldError(fieldErrors, formValues, serverErrors, "intervention_date", "")
            // On creation no technician row is shown at all, and when editing it also needs a
            // non-empty option list.
            if (editing != null && techOptions.isNotEmpty()) {
                // Nom de repli si l'id n'est pas dans la liste courante :
                // on garde le nom de l'affectation existante.
                val techName = techOptions.firstOrNull { it.first == assignedTo }?.second
                    ?: editing.assignedToName
                KrmPickerRow(
                    label = lbl("assigned_to", "Technicien"),
                    value = techName,
                    placeholder = "— Aucun —",
                    enabled = editable("assigned_to"),
                    onClick = { showTechPicker = true },
                )
                FieldError(fieldErrors, formValues, serverErrors, "assigned_to", "")
            }
            // Times are free text with an HH:mm hint; nothing here parses them, so format problems
            // reach the user only through fieldErrors or server errors.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                KrmTextField(
                    label = lbl("start_time", "Début") + " (HH:mm)",
                    value = startTime,
                    onValueChange = { startTime = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "08:00",
                    enabled = editable("start_time"),
                )
                KrmTextField(
                    label = lbl("end_time", "Fin") + " (HH:mm)",
                    value = endTime,
                    onValueChange = { endTime = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "10:00",
                    enabled = editable("end_time"),
                )
            }
            // The typed text is passed as value, so a client error appears only once something is
            // typed: "8h" with a client error shows it, while "" falls back to the server message.
            FieldError(fieldErrors, formValues, serverErrors, "start_time", startTime)
            FieldError(fieldErrors, formValues, serverErrors, "end_time", endTime)
            // clip receives the key, the current value and the new input and returns what is
            // stored, so the caller can shorten or refuse input beyond a limit.
            KrmTextField(
                label = lbl("location", "Lieu"),
                value = location,
                onValueChange = { location = clip("location", location, it) },
                placeholder = "Facultatif",
                enabled = editable("location"),
            )
            FieldError(fieldErrors, formValues, serverErrors, "location", location)
            KrmTextField(
                label = lbl("description", "Description"),
                value = description,
                onValueChange = { description = clip("description", description, it) },
                placeholder = "Objet de l'intervention…",
                enabled = editable("description"),
                singleLine = false,
                minLines = 3,
            )
            FieldError(fieldErrors, formValues, serverErrors, "description", description)

            // — Statut —
            KrmSectionLabel(lbl("status", "Statut"), Modifier.padding(0.dp))
            // Alpha 0.5 only dims the chips when status is not editable; the editable check inside
            // each chip's click handler is what blocks the change.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .alpha(if (editable("status")) 1f else 0.5f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair is destructured into the stored value v and the shown label l; a chip
                // is selected when status equals v, and statusTouched records an explicit choice
                // for the caller.
                statusOptions.forEach { (v, l) ->
                    KrmChip(l, selected = status == v, onClick = {
                        // Statut non modifiable : clic ignoré.
                        if (editable("status")) {
                            status = v
                            statusTouched = true
                        }
                    })
                }
            }
            FieldError(fieldErrors, formValues, serverErrors, "status", "")

            // — Lignes —
            KrmSectionLabel(lbl("items", "Lignes"), Modifier.padding(0.dp), trailing = items.size.toString())
            // The first client error whose key starts with "items." (for example
            // "items.0.quantity") is shown once for the whole list, in the map's iteration order;
            // otherwise the server message for "items" is used, and unlike FieldError this is not
            // gated on a typed value.
            val arrayError = fieldErrors.entries.firstOrNull { (k, _) -> k.startsWith("items.") }?.value
                ?: serverErrors.value.message("items", formValues)
            arrayError?.let {
                Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont)
            }
            // The position i in items is what the caller's line editor receives through
            // editingIndex, so the order of the list decides which line is edited.
            items.forEachIndexed { i, it ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(KrmTheme.cardBackground)
                        .clickable(enabled = editable("items")) {
                            editingIndex = i
                            showItemSheet = true
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The title falls back from a non-blank product name to a non-blank
                    // description, then to "Ligne", and is cut to one line with an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(
                            it.productName?.takeIf { n -> n.isNotBlank() }
                                ?: it.description?.takeIf { d -> d.isNotBlank() }
                                ?: "Ligne",
                            color = KrmTheme.Gray.g900,
                            style = KrmTheme.font(14, FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "${fmtNum(it.quantity)} ${it.unit} × ${interventionFmtMoney(it.unitPriceHt)}",
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.captionFont,
                        )
                        // Remise visible dans le résumé.
                        val gross = it.quantity * it.unitPriceHt
                        // The discount amount comes from LineDiscount in percent mode on the gross
                        // amount, and the discount line is drawn only when that amount is
                        // positive.
                        val discount = LineDiscount.amount(gross, "percent", it.discountPercent)
                        if (discount > 0) {
                            Text(
                                "Remise ${LineDiscount.field(it.discountPercent)} % / − ${interventionFmtMoney(discount)}",
                                color = KrmTheme.warning,
                                style = KrmTheme.font(12, FontWeight.SemiBold),
                            )
                        }
                    }
                    // The line total applies the percentage directly and rounds to two decimals:
                    // quantity 2, unit price 50 and 10 % give (1 - 0.1) × 100 = 90.00.
                    val itTotal = LineDiscount.round2((1 - it.discountPercent / 100.0) * (it.quantity * it.unitPriceHt))
                    Text(
                        interventionFmtMoney(itTotal),
                        color = KrmTheme.Gray.g800,
                        style = KrmTheme.font(13, FontWeight.SemiBold),
                    )
                    // removeAt mutates the caller's snapshot list in place, so every later row
                    // shifts down by one index on the next recomposition.
                    Icon(
                        Icons.Filled.Delete,
                        contentDescription = "Retirer la ligne",
                        modifier = Modifier.clickable(enabled = editable("items")) { items.removeAt(i) },
                        tint = KrmTheme.Gray.g400,
                    )
                }
            }
            // A null editingIndex together with showItemSheet tells the caller's line editor to
            // add a new line instead of editing one.
            KrmSecondaryButton(
                text = "Ajouter une ligne",
                icon = Icons.Filled.Add,
                enabled = editable("items"),
                onClick = {
                    editingIndex = null
                    showItemSheet = true
                },
            )
            // totalHt is provided by the caller rather than summed from the rows here, and the
            // total row is hidden while the list is empty.
            if (items.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Text(
                        "Total HT : ${interventionFmtMoney(totalHt)}",
                        color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(14, FontWeight.SemiBold),
                    )
                }
            }

            // In edit mode the button is enabled only by canSave, and "Aucune modification."
            // appears when the changes map is empty and no save is running.
            if (editing != null) {
                KrmPrimaryButton(
                    text = if (saving) "Enregistrement…" else "Enregistrer",
                    icon = Icons.Filled.Check,
                    loading = saving,
                    enabled = canSave,
                    onClick = { save() },
                )
                if (changes.isEmpty() && !saving) {
                    Text("Aucune modification.", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                }
            } else {
                // In create mode there is no "no changes" hint; only the label, the icon and the
                // loading text differ from edit mode.
                KrmPrimaryButton(
                    text = if (saving) "Création…" else "Créer l'intervention",
                    icon = Icons.Filled.Add,
                    loading = saving,
                    enabled = canSave,
                    onClick = { save() },
                )
            }
            // The spacer leaves room below the last button at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Erreur d'un champ : l'erreur client une fois le champ saisi, sinon l'erreur serveur. */
@Composable
private fun FieldError(
    fieldErrors: Map<String, String>,
    formValues: Map<String, Any?>,
    serverErrors: MutableState<FormFieldErrors>,
    key: String,
    value: String,
) {
    // A client error counts only when the value is non-blank; otherwise FormFieldErrors.message
    // looks up the server error for the key with the current form values, and when both are null
    // nothing is drawn.
    val message = fieldErrors[key]?.takeIf { value.isNotBlank() }
        ?: serverErrors.value.message(key, formValues)
    message?.let {
        Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont)
    }
}
