/*
 * Renders the leave-request form for a sheet as a scrolling Compose column and hands submission to
 * submitLeaveRequest. Every piece of form data lives in a MutableState passed in by the caller.
 * The composable only reads those states and writes user edits or picker flags back, so the caller
 * owns them and whatever reacts to pickingState and pickTypeState. Labels, editability and submit
 * permission come from LeaveRequestForm queried against the optional server schema. Per-field
 * errors are looked up in fieldErrsState by field key together with the watched map. The
 * justification block appears only when LeaveJustification.show accepts the level.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.FilePicker
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.PickedFile
import com.renmefen.mobile.ui.components.PickedFilesField
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: each value shown is read from the constructor states at composition
 * time, so reading them here subscribes this UI to later changes.
 */
internal class LeaveRequestSheetContent(
    private val schema: ServerFormSchema?,
    private val typeItems: List<KrmPickerItem<Long>>,
    private val level: String,
    private val maxFiles: Int,
    private val rules: LeaveRules,
    private val watched: Map<String, Any?>,
    private val picker: FilePicker,
    private val repository: LeaveRepository?,
    private val minStart: String,
    private val scope: CoroutineScope,
    private val onCreated: (LeaveItem) -> Unit,
    private val store: AuthStore,
    private val errorState: MutableState<String?>,
    private val typeIdState: MutableState<Long?>,
    private val pickTypeState: MutableState<Boolean>,
    private val fieldErrsState: MutableState<FormFieldErrors>,
    private val startState: MutableState<String>,
    private val pickingState: MutableState<String?>,
    private val endState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val attachmentsState: MutableState<List<PickedFile>>,
    private val pickErrorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    /**
     * Declared as an operator so an instance can be called like a composable function, e.g.
     * content().
     */
    @Composable
    operator fun invoke() {
        // imePadding and navigationBarsPadding keep the fields above the keyboard and navigation
        // bar, and verticalScroll lets the form still be reached when that padding leaves little
        // room.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = KrmTheme.spacing)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Demander un congé", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            // Copied into a local so the null check smart-casts before KrmErrorBanner receives it.
            val error = errorState.value
            if (error != null) {
                KrmErrorBanner(error)
            }
            Text(
                LeaveRequestForm.label(schema, "leave_type_id", "Type de congé", true),
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
            KrmPickerRow(
                "Type",
                typeItems.firstOrNull { it.key == typeIdState.value }?.title,
                enabled = LeaveRequestForm.editable(schema, "leave_type_id"),
                onClick = { pickTypeState.value = true },
            )
            FieldErrorText(fieldErrsState.value.message("leave_type_id", watched))
            Text(
                LeaveRequestForm.label(schema, "start_date", "Date de début", true),
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
            KrmPickerRow(
                "Début",
                if (!startState.value.isBlank()) {
                    leaveFmtDate(startState.value)
                } else {
                    null
                },
                enabled = LeaveRequestForm.editable(schema, "start_date"),
                onClick = { pickingState.value = "start" },
            )
            FieldErrorText(fieldErrsState.value.message("start_date", watched))
            Text(
                LeaveRequestForm.label(schema, "end_date", "Date de fin", true),
                color = KrmTheme.Gray.g700,
                style = KrmTheme.font(12.5, FontWeight.SemiBold),
            )
            KrmPickerRow(
                "Fin",
                if (!endState.value.isBlank()) {
                    leaveFmtDate(endState.value)
                } else {
                    null
                },
                enabled = LeaveRequestForm.editable(schema, "end_date"),
                onClick = { pickingState.value = "end" },
            )
            FieldErrorText(fieldErrsState.value.message("end_date", watched))
            // Recomputed on each recomposition from the current date strings; when workingDays
            // returns null the caption below is left out.
            val days = LeaveRequestForm.workingDays(startState.value, endState.value)
            if (days != null) {
                Text(leaveFmtDays(days) + " demandé(s)", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            val reasonMax = LeaveRequestForm.reasonMax(schema)
            KrmTextField(
                label = LeaveRequestForm.reasonLabel(schema),
                value = reasonState.value,
                onValueChange = { newVal ->
                    // Accept input within the limit, and always allow shortening an over-long text
                    if (newVal.length <= reasonMax || newVal.length < reasonState.value.length) {
                        reasonState.value = newVal
                    }
                },
                placeholder = "Précisez si nécessaire…",
                capitalization = KeyboardCapitalization.Sentences,
                singleLine = false,
                minLines = 3,
                enabled = LeaveRequestForm.editable(schema, "reason"),
            )
            FieldErrorText(fieldErrsState.value.message("reason", watched))
            if (LeaveJustification.show(level)) {
                // Uses the schema's label for "attachment" or falls back to "Justificatif", then
                // appends " *" when the level requires a file, otherwise " (facultatif)".
                val fileLabel = ((if (schema != null) {
                    schema.label("attachment", "Justificatif")
                } else {
                    null
                }) ?: "Justificatif") + if (LeaveJustification.required(level)) " *" else " (facultatif)"
                val fileValue = attachmentsState.value
                // With maxFiles 3 and three files picked, fileDisabled is true, so the field is
                // passed enabled = false.
                val fileDisabled = attachmentsState.value.size >= maxFiles
                val kb = ServerFormValues.sizeLabel(LeaveJustification.maxKb(schema, rules))
                // maxFiles 1 gives "Jusqu'à 1 fichier (PDF ou image), …"; any count above 1 adds
                // the plural "s".
                val msg = "Jusqu'à " + maxFiles + " fichier" + (if (maxFiles > 1) "s" else "") + " (PDF ou image), " + kb + " maximum chacun."
                // An error from picking takes priority, and the server's attachment error is shown
                // only while pickErrorState is null.
                var fileError = pickErrorState.value
                if (fileError == null) {
                    fileError = fieldErrsState.value.message("attachment", watched)
                }
                PickedFilesField(
                    fileLabel,
                    fileValue,
                    picker,
                    { f -> attachmentsState.value = attachmentsState.value - f },
                    msg,
                    !fileDisabled,
                    errorText = fileError,
                )
            }
            // The same canSubmit check also disables the send button below, so this text explains
            // why it is greyed out.
            if (!LeaveRequestForm.canSubmit(schema)) {
                Text(
                    "Votre compte ne permet pas d'envoyer une demande de congé.",
                    color = KrmTheme.warning,
                    style = KrmTheme.captionFont,
                )
            }

            KrmPrimaryButton(
                "Envoyer la demande",
                loading = busyState.value,
                enabled = repository != null && LeaveRequestForm.canSubmit(schema),
                onClick = {
                    // Envoyer la demande
                    submitLeaveRequest(repository, schema, minStart, level, maxFiles, watched, scope, typeIdState,
                        startState, endState, reasonState, attachmentsState, fieldErrsState, errorState, busyState, onCreated, store)
                },
            )
        }
    }
}
