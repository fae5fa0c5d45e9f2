package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.launch

/**
 * Feuilles d'édition d'une note de frais (titre, notes, rattachements affaire/client) et d'une
 * ligne de note. Libellés, éditabilité des champs et `can_submit` viennent du schéma de
 * formulaire servi (`expense_report` / `expense_line`, action `update`) ; sans schéma, les
 * champs restent éditables.
 */

// ===== Note ==================================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseReportEditSheet(
    note: ExpenseDetail,
    onDismiss: () -> Unit,
    onSaved: (ExpenseDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Recreated only when the session changes. It stays null without a session, which keeps the
    // save button disabled.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }

    // Seeded from the cache so the first frame already has labels and editability. A fresh load
    // below replaces it.
    val schemaState = remember { mutableStateOf<ServerFormSchema?>(ServerFormSchemaStore.cached(store.session, "expense_report", "update")) }
    LaunchedEffect(store.session) {
        val session = store.session ?: return@LaunchedEffect
        // A null result from load leaves the cached schema (or null) in place rather than clearing
        // it.
        ServerFormSchemaStore.load(session, "expense_report", "update", store.hasCapability("forms.schema.expense_report"))?.let { schemaState.value = it }
    }
    val schema = schemaState.value

    val title = remember { mutableStateOf(note.title ?: "") }
    val notes = remember { mutableStateOf(note.notes ?: "") }
    // The label is read only when the affaire has an id, so the pair is either complete or null.
    val affaire = remember { mutableStateOf(note.affaire?.id?.let { it to note.affaire!!.label }) }
    val customer = remember { mutableStateOf(note.customer?.id?.let { it to note.customer!!.label }) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf(FormFieldErrors()) }


    // Rebuilt on every recomposition from the current inputs, keyed by the server field names, so
    // error messages can quote what was entered.
    val values: Map<String, Any?> = mapOf(
        "title" to title.value,
        "notes" to notes.value,
        "affaire_id" to affaire.value?.first,
        "customer_id" to customer.value?.first,
    )

    /** Ligne d'erreur de champ (clé logique serveur). */
    @Composable
    fun Err(key: String) {
        FieldErrorText(fieldErrors.value.message(key, values))
    }

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.cardBackground,
    ) {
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
            Text("Modifier la note", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            error.value?.let { KrmErrorBanner(message = it) }

            KrmTextField(
                label = ExpenseReportForm.titleLabel(schema),
                value = title.value,
                onValueChange = { title.value = ExpenseReportForm.clip(schema, "title", title.value, it) },
                capitalization = KeyboardCapitalization.Sentences,
                enabled = ExpenseReportForm.editable(schema, "title"),
            )
            Err("title")
            KrmTextField(
                label = ExpenseReportForm.notesLabel(schema),
                value = notes.value,
                onValueChange = { notes.value = ExpenseReportForm.clip(schema, "notes", notes.value, it) },
                singleLine = false,
                minLines = 3,
                capitalization = KeyboardCapitalization.Sentences,
                enabled = ExpenseReportForm.editable(schema, "notes"),
            )
            Err("notes")

            ExpenseLinkFields(
                schema = schema,
                affaire = affaire.value, customer = customer.value,
                onAffaire = { affaire.value = it }, onCustomer = { customer.value = it }, 
                errorOf = { fieldErrors.value.message(it, values) },
            )

            // With no schema loaded, submission stays allowed. Only a served schema with canSubmit
            // false blocks it.
            if (schema != null && !schema.canSubmit) {
                Text("Votre compte ne permet pas de modifier cette note.", style = KrmTheme.captionFont, color = KrmTheme.warning)
            }
            KrmPrimaryButton(
                text = "Enregistrer",
                loading = isSaving.value,
                enabled = repo != null && !(schema != null && !schema.canSubmit),
                onClick = {
                    if (repo == null || isSaving.value || schema?.canSubmit == false) return@KrmPrimaryButton
                    val patch = ExpenseEdit.reportPatch(
                        schema = schema, original = note,
                        title = title.value, notes = notes.value,
                        affaire = affaire.value, customer = customer.value,
                    )
                    if (patch.isEmpty()) { onDismiss(); return@KrmPrimaryButton }
                    val issues = ExpenseEdit.reportIssues(schema, patch)
                    if (issues.isNotEmpty()) {
                        fieldErrors.value = FormFieldErrors.local(issues, values)
                        error.value = fieldErrors.value.banner(FormFieldKeys.EXPENSE_REPORT)
                        return@KrmPrimaryButton
                    }
                    isSaving.value = true
                    error.value = null
                    fieldErrors.value = FormFieldErrors()
                    val sent = values
                    scope.launch {
                        try {
                            val saved = repo.updateReport(note.id, patch)
                            onSaved(saved)
                        } catch (e: Exception) {
                            fieldErrors.value = FormFieldErrors.of(e, snapshot = sent)
                            error.value = fieldErrors.value.banner(FormFieldKeys.EXPENSE_REPORT, store.errorText(e))
                        }
                        // Reached after both success and failure, so the button always leaves its
                        // loading state.
                        isSaving.value = false
                    }
                },
            )
        }
    }
}

// ===== Ligne =================================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseLineEditSheet(
    note: ExpenseDetail,
    line: ExpenseLine,
    onDismiss: () -> Unit,
    onSaved: (ExpenseDetail) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }

    val schemaState = remember { mutableStateOf<ServerFormSchema?>(ServerFormSchemaStore.cached(store.session, "expense_line", "update")) }
    LaunchedEffect(store.session) {
        val session = store.session ?: return@LaunchedEffect
        ServerFormSchemaStore.load(session, "expense_line", "update", store.hasCapability("forms.schema.expense_line"))?.let { schemaState.value = it }
    }
    val schema = schemaState.value

    // Puissances fiscales tirées des clés du barème IK servi ; liste par défaut tant qu'il
    // n'est pas chargé ou s'il est vide.
    val cvOptions = remember { mutableStateOf(listOf("3", "4", "5", "6", "7")) }
    // Keyed on repo so the scale is fetched again when the session changes. Non-mileage lines skip
    // the fetch.
    LaunchedEffect(repo) {
        if (!line.isMileage) return@LaunchedEffect
        // A failed fetch yields null and keeps the default list. Keys sort numerically, and
        // non-numeric keys go last: "10", "3", "7" become "3", "7", "10".
        val ik = runCatching { repo?.categories() }.getOrNull()?.ikBareme?.keys?.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        if (!ik.isNullOrEmpty()) cvOptions.value = ik
    }

    val description = remember { mutableStateOf(line.description ?: "") }
    // Keeps only the first ten characters, the length of a yyyy-MM-dd date, dropping any time
    // part.
    val date = remember { mutableStateOf(line.date?.take(10) ?: "") }
    // Prefilled from the stored amount so an untouched field compares equal to the current value.
    val amount = remember { mutableStateOf(ExpenseEdit.fmt(line.amount)) }
    val vatRate = remember { mutableStateOf("") }                 // vide = inchangé
    val km = remember { mutableStateOf(ExpenseEdit.fmt(line.distanceKm)) }
    val cv = remember { mutableStateOf<String?>(null) }           // null = inchangé
    val affaire = remember { mutableStateOf(line.affaire?.id?.let { it to line.affaire!!.label }) }
    val customer = remember { mutableStateOf(line.customer?.id?.let { it to line.customer!!.label }) }
    val showDate = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf(FormFieldErrors()) }


    /** Éditabilité du champ selon le schéma servi. */
    fun ed(key: String): Boolean = ExpenseLineForm.editable(schema, key)

    val values: Map<String, Any?> = mapOf(
        "description" to description.value,
        "date" to date.value,
        "amount" to amount.value,
        "vat_rate" to vatRate.value,
        "distance_km" to km.value,
        "vehicle_power_cv" to cv.value,
        "affaire_id" to affaire.value?.first,
        "customer_id" to customer.value?.first,
    )

    /** Ligne d'erreur de champ (clé logique serveur). */
    @Composable
    fun Err(key: String) {
        FieldErrorText(fieldErrors.value.message(key, values))
    }

    KrmModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = KrmTheme.cardBackground,
    ) {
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
            Text("Modifier la ligne", style = KrmTheme.headingFont, color = KrmTheme.Gray.g900)
            // When the category name is null, only the fixed notice is shown.
            Text(
                listOfNotNull(line.categoryName, "catégorie et justificatif non modifiables")
                    .joinToString(" — "),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
            error.value?.let { KrmErrorBanner(message = it) }

            // Falls back to the raw string when the formatter returns null, for example on a blank
            // or unparsable date.
            KrmPickerRow(
                label = ExpenseLineForm.label(schema, "date", "Date"),
                value = expenseFmtDate(date.value) ?: date.value,
                enabled = ed("date"),
                onClick = { showDate.value = true },
            )
            Err("date")

            KrmTextField(
                label = ExpenseLineForm.label(schema, "description", "Description"),
                value = description.value,
                onValueChange = { description.value = ExpenseLineForm.clipDescription(schema, description.value, it) },
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Next,
                enabled = ed("description"),
            )
            Err("description")

            // Mileage lines edit distance and fiscal power. Amount and VAT are editable only on
            // other lines, since the server derives a mileage amount.
            if (line.isMileage) {
                KrmTextField(
                    label = ExpenseLineForm.label(schema, "distance_km", "Distance (km)"),
                    value = km.value,
                    onValueChange = { km.value = it },
                    keyboardType = KeyboardType.Decimal,
                    enabled = ed("distance_km"),
                )
                Err("distance_km")

                KrmSectionLabel(
                    title = "${ExpenseLineForm.label(schema, "vehicle_power_cv", "Puissance fiscale")} (inchangée si non choisie)",
                    modifier = Modifier.padding(0.dp),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    cvOptions.value.forEach { option ->
                        KrmChip(
                            label = "$option CV",
                            selected = cv.value == option,
                            onClick = {
                                if (ed("vehicle_power_cv")) {
                                    // Tapping the selected chip again clears it back to null,
                                    // meaning unchanged. Taps do nothing when the field is not
                                    // editable.
                                    cv.value = if (cv.value == option) null else option
                                }
                            },
                        )
                    }
                }
                Err("vehicle_power_cv")
                Text(
                    "Le montant est recalculé par le serveur (distance × barème).",
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.textMuted,
                )
            } else {
                KrmTextField(
                    label = ExpenseLineForm.label(schema, "amount", "Montant TTC (€)"),
                    value = amount.value,
                    onValueChange = { amount.value = it },
                    keyboardType = KeyboardType.Decimal,
                    enabled = ed("amount"),
                )
                Err("amount")
                KrmTextField(
                    label = ExpenseLineForm.label(schema, "vat_rate", "Taux de TVA (%)") + " — vide = inchangé",
                    value = vatRate.value,
                    onValueChange = { vatRate.value = it },
                    placeholder = "Ex. 20",
                    keyboardType = KeyboardType.Decimal,
                    enabled = ed("vat_rate"),
                )
                Err("vat_rate")
            }

            ExpenseLinkFields(
                schema = schema,
                affaire = affaire.value, customer = customer.value,
                onAffaire = { affaire.value = it }, onCustomer = { customer.value = it }, 
                errorOf = { fieldErrors.value.message(it, values) },
                inherited = ExpenseLinks.summary(note.affaire, note.customer) ?: "aucun rattachement sur la note.",
            )

            if (schema != null && !schema.canSubmit) {
                Text("Votre compte ne permet pas de modifier cette ligne.", style = KrmTheme.captionFont, color = KrmTheme.warning)
            }
            KrmPrimaryButton(
                text = "Enregistrer",
                loading = isSaving.value,
                enabled = repo != null && !(schema != null && !schema.canSubmit),
                onClick = {
                    if (repo == null || isSaving.value || schema?.canSubmit == false) return@KrmPrimaryButton
                    val patch = ExpenseEdit.linePatch(
                        schema = schema, line = line,
                        description = description.value, date = date.value,
                        amount = amount.value, vat = vatRate.value,
                        distance = km.value, cv = cv.value,
                        affaire = affaire.value, customer = customer.value,
                    )
                    if (patch.isEmpty()) { onDismiss(); return@KrmPrimaryButton }
                    val issues = ExpenseEdit.lineIssues(schema, line, patch)
                    if (issues.isNotEmpty()) {
                        fieldErrors.value = FormFieldErrors.local(issues, values)
                        error.value = fieldErrors.value.banner(FormFieldKeys.EXPENSE_LINE)
                        return@KrmPrimaryButton
                    }
                    isSaving.value = true
                    error.value = null
                    fieldErrors.value = FormFieldErrors()
                    val sent = values
                    scope.launch {
                        try {
                            val saved = repo.updateLine(note.id, line.id, patch)
                            onSaved(saved)
                        } catch (e: Exception) {
                            fieldErrors.value = FormFieldErrors.of(e, snapshot = sent)
                            error.value = fieldErrors.value.banner(FormFieldKeys.EXPENSE_LINE, store.errorText(e))
                        }
                        isSaving.value = false
                    }
                },
            )
        }
    }

    // Rendered outside the sheet and shown only while showDate is set.
    if (showDate.value) {
        KrmDatePickerDialog(
            initial = date.value.ifBlank { null },
            onDismiss = { showDate.value = false },
            onPicked = {
                showDate.value = false
                if (it != null) date.value = it
            },
        )
    }
}
