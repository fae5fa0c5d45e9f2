/*
 * Works out which edits to an expense report or one of its lines must be sent, checks them, and
 * shows the two bottom sheets that collect those edits. ExpenseEdit has no I/O: reportPatch and
 * linePatch compare form text with the original object and keep only changed, editable keys.
 * reportIssues and lineIssues then check that patch against the served form schema, or against
 * local bounds when there is no schema. Each sheet keeps its own field states and shows the cached
 * schema first, then replaces it with a loaded one. On save, a sheet builds the patch, closes if
 * it is empty, stops on local issues, and otherwise calls the repository in a coroutine. Failures
 * are turned into field errors against the values snapshot that was sent.
 */
package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import java.util.Locale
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
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * Edition d'un brouillon de NDF — PURE : décide ce qui doit être transmis (diff vs valeurs
 * d'origine), valide côté client, et ne fait AUCUNE I/O.
 * NDF = titre + notes + affaire + client ; ligne = description + date + montant/TVA (ou
 * distance/puissance fiscale si kilométrique) + affaire + client.
 */
object ExpenseEdit {
    /**
     * canEdit looks up this key in note.can. Editing is allowed when the capability is held,
     * note.canEdit is true, and can is null, lacks "update" or holds true for it. A null note or a
     * null canEdit gives false.
     */
    const val MODE = "update"
    const val CAPABILITY = "hr.expenses.edit_draft"

    /** Édition autorisée : capacité ∧ can_edit serveur ∧ can.update non refusé. */
    fun canEdit(capability: Boolean, note: ExpenseDetail?): Boolean =
        capability && note?.canEdit == true && (note.can?.get(MODE) != false)

    /** Un lien n'est envoyé que si le champ est affiché et éditable. */
    private fun linkSent(schema: ServerFormSchema?, key: String): Boolean = ExpenseLinks.shown(schema, key) && editable(schema, key)

    /**
     * When there is no schema, every field counts as editable, so the patch builders fall back to
     * sending any change.
     */
    private fun editable(schema: ServerFormSchema?, key: String): Boolean = schema?.isEditable(key) ?: true

    /**
     * Null and blank compare equal, and surrounding spaces are ignored. Original "Repas" against
     * input "  Repas " counts as unchanged, so nothing is sent for it.
     */
    private fun same(a: String?, b: String?): Boolean = (a ?: "").trim() == (b ?: "").trim()

    /**
     * Callers send the trimmed raw text whenever this returns null, so unparsable input still
     * reaches validation.
     */
    private fun num(s: String): Double? = ServerFormValues.number(s)

    /** PATCH NDF = seuls les champs que l'utilisateur a réellement changés vs l'original. */
    fun reportPatch(schema: ServerFormSchema?, original: ExpenseDetail, title: String, notes: String, affaire: Pair<Long, String>?, customer: Pair<Long, String>?): Map<String, Any?> {
        // Keys are added in a fixed order into a linked map, so the request body lists title,
        // notes, affaire_id and customer_id in that order. An empty result means nothing changed,
        // and the sheet closes without a request.
        val patch = linkedMapOf<String, Any?>()
        if (editable(schema, "title") && !same(title, original.title)) patch["title"] = title.trim()
        if (editable(schema, "notes") && !same(notes, original.notes)) {
            // A notes field cleared to spaces is sent as null rather than as an empty string.
            patch["notes"] = notes.trim().ifBlank { null } // null = effacer
        }
        // A link is compared by id only. Choosing none on a linked report sends affaire_id = null,
        // and picking the same id with a different label sends nothing.
        if (linkSent(schema, "affaire_id") && affaire?.first != original.affaire?.id) {
            patch["affaire_id"] = affaire?.first
        }
        if (linkSent(schema, "customer_id") && customer?.first != original.customer?.id) {
            patch["customer_id"] = customer?.first
        }
        return patch
    }

    /**
     * Only title and notes are checked; link keys in the patch are never validated here.
     */
    fun reportIssues(schema: ServerFormSchema?, patch: Map<String, Any?>): Map<String, String> {
        val issues = linkedMapOf<String, String>()
        // A notes value patched to null (cleared) is validated as "".
        val client = patch.filterKeys { it == "title" || it == "notes" }.mapValues { it.value as? String ?: "" }
        if (schema != null && schema.has("title")) {
            // A schema that declares title validates the title and notes values.
            issues.putAll(schema.validate(client))
            // A blank title is always reported as required, even if the schema accepts it.
            // putIfAbsent keeps the schema's own message when it already flagged the title.
            if ((patch["title"] as? String)?.isBlank() == true) {
                issues.putIfAbsent("title", "Titre : champ obligatoire.")
            }
        } else {
            // Sans schéma : bornes locales.
            (patch["title"] as? String)?.let {
                // The title is only checked when it is in the patch, so an unchanged title is
                // never flagged here.
                if (it.isBlank()) issues["title"] = "Titre : champ obligatoire."
                else if (it.length > ExpenseReportForm.TITLE_MAX) issues["title"] = "Titre : 200 caractères maximum."
            }
            // A missing or null notes value is measured as "", which never exceeds the limit.
            if ((patch["notes"] as? String ?: "").length > ExpenseReportForm.NOTES_MAX) {
                issues["notes"] = "Notes : 5000 caractères maximum."
            }
        }
        return issues
    }

    /** PATCH ligne : seuls les champs éditables réellement modifiés. */
    fun linePatch(
        schema: ServerFormSchema?,
        line: ExpenseLine,
        description: String,
        date: String,
        amount: String,               // ligne standard
        vat: String,
        distance: String,             // ligne kilométrique
        cv: String?,
        affaire: Pair<Long, String>?,
        customer: Pair<Long, String>?,
    ): Map<String, Any?> {
        // This follows the same diff rule as reportPatch. The line kind decides the money keys:
        // mileage lines can send distance_km and vehicle_power_cv, other lines amount and
        // vat_rate, never both.
        val patch = linkedMapOf<String, Any?>()
        if (editable(schema, "description")) {
            if (!same(description, line.description)) patch["description"] = description.trim()
        }
        // The date is compared on its first ten characters only. A blank date is never sent, so
        // this sheet cannot clear a line's date.
        if (editable(schema, "date") && date.isNotBlank() && date.take(10) != line.date?.take(10)) {
            patch["date"] = date.take(10)
        }
        if (line.isMileage) {
            val dist = num(distance)
            // If num gives 12.5 and line.distanceKm is 12.5, nothing is sent. Text that num cannot
            // read, such as "abc", is sent trimmed as a string; lineIssues then flags it when
            // there is no schema, because it is not a Number.
            if (editable(schema, "distance_km") && distance.isNotBlank() && (dist == null || dist != line.distanceKm)) patch["distance_km"] = dist ?: distance.trim()
            if (editable(schema, "vehicle_power_cv")) {
                // Puissance fiscale vide : non transmise.
                if (!cv.isNullOrBlank()) patch["vehicle_power_cv"] = cv
            }
        } else {
            val amt = num(amount)
            // The rule matches distance: a parsed amount equal to line.amount is skipped, and
            // unreadable non-blank text is sent as a string.
            if (editable(schema, "amount") && amount.isNotBlank() && (amt == null || amt != line.amount)) patch["amount"] = amt ?: amount.trim()
            val rate = num(vat)
            // The VAT rate is not compared with the line. Any non-blank entry is sent, and the
            // sheet starts it empty so that an untouched field sends nothing.
            if (editable(schema, "vat_rate") && vat.isNotBlank()) patch["vat_rate"] = rate ?: vat.trim()
        }
        // The same link rule as the report applies, but it is compared with the line's own affaire
        // and customer, not the note's.
        if (linkSent(schema, "affaire_id") && affaire?.first != line.affaire?.id) patch["affaire_id"] = affaire?.first
        if (linkSent(schema, "customer_id") && customer?.first != line.customer?.id) patch["customer_id"] = customer?.first
        return patch
    }

    fun lineIssues(schema: ServerFormSchema?, line: ExpenseLine, patch: Map<String, Any?>): Map<String, String> {
        val issues = linkedMapOf<String, String>()
        // Numbers are turned back into text with ServerFormValues.fmt and anything else that is
        // not a String becomes "". This is because schema.validate receives text. Link ids are
        // dropped by the filter.
        val values = patch.mapValues { (_, v) -> if (v is Number) ServerFormValues.fmt(v.toDouble()) else (v as? String ?: "") }
            .filterKeys { it in setOf("description", "date", "amount", "vat_rate", "distance_km", "vehicle_power_cv") }
        // The schema is used only when it lists fields; reportIssues instead tests whether the
        // schema declares title.
        if (schema != null && schema.fields.isNotEmpty()) {
            issues.putAll(schema.validate(values))
            // As with the report title, a blank description is always required; putIfAbsent keeps
            // any schema message.
            if ((patch["description"] as? String)?.isBlank() == true) issues.putIfAbsent("description", "Indiquez une description.")
        } else {
            (patch["description"] as? String)?.let {
                if (it.isBlank()) issues["description"] = "Indiquez une description."
                else if (it.length > ExpenseLineForm.DESCRIPTION_MAX) issues["description"] = "Description : 255 caractères maximum."
            }
            // Without a schema, a string amount (unparsed input) or a value of zero or less both
            // give the same message. Example: "abc" or 0.0 are flagged, 12.5 passes.
            patch["amount"]?.let { if (it !is Number || it.toDouble() <= 0) issues["amount"] = "Indiquez le montant de la dépense." }
            patch["distance_km"]?.let { if (it !is Number || it.toDouble() <= 0) issues["distance_km"] = "Indiquez la distance parcourue (km)." }
            patch["vat_rate"]?.let {
                // Values from 0 through 100 inclusive pass; a string rate fails because it is not
                // a Number.
                if (it !is Number || it.toDouble() < 0 || it.toDouble() > 100) {
                    issues["vat_rate"] = "Taux de TVA invalide (0 à 100)."
                }
            }
        }
        return issues
    }

    /**
     * Whole values drop the decimals and others get two decimals with the French comma: 12.0 gives
     * "12", 12.5 gives "12,50", null gives "".
     */
    fun fmt(d: Double?): String = d?.let { if (it % 1.0 == 0.0) it.toLong().toString() else String.format(Locale.FRANCE, "%.2f", it) } ?: ""
}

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
    // The repository is rebuilt when the session changes and is null without a session. A null
    // repository disables Save, and the click handler also returns early on it.
    val repo = remember(store.session) { store.session?.let { ExpenseRepository(it) } }

    // The cached schema is shown at once; LaunchedEffect then loads a fresh one and replaces it
    // only when load returns non-null. It reruns when the session changes.
    val schemaState = remember { mutableStateOf<ServerFormSchema?>(ServerFormSchemaStore.cached(store.session, "expense_report", "update")) }
    LaunchedEffect(store.session) {
        val session = store.session ?: return@LaunchedEffect
        ServerFormSchemaStore.load(session, "expense_report", "update", store.hasCapability("forms.schema.expense_report"))?.let { schemaState.value = it }
    }
    val schema = schemaState.value

    val title = remember { mutableStateOf(note.title ?: "") }
    val notes = remember { mutableStateOf(note.notes ?: "") }
    // The !! is reached only after affaire?.id was non-null, which means affaire itself was
    // non-null at that point.
    val affaire = remember { mutableStateOf(note.affaire?.id?.let { it to note.affaire!!.label }) }
    val customer = remember { mutableStateOf(note.customer?.id?.let { it to note.customer!!.label }) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf(FormFieldErrors()) }


    // This map is rebuilt on every recomposition from the current field states. Error messages are
    // looked up against it, so they can follow what is on screen.
    val values: Map<String, Any?> = mapOf(
        "title" to title.value,
        "notes" to notes.value,
        "affaire_id" to affaire.value?.first,
        "customer_id" to customer.value?.first,
    )

    /** Ligne d'erreur de champ (clé logique serveur). */
    @Composable
    fun Err(key: String) {
        // The message depends on both the stored errors and current values.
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

            // When the schema refuses submission, this warning is shown and Save is disabled. The
            // click handler repeats the check.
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
                        // Local issues are reported through the same FormFieldErrors path as
                        // server errors, and the banner uses the report's field keys.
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
                            // Server errors are rebuilt from the exception, and store.errorText(e)
                            // is passed as the banner's fallback text.
                            fieldErrors.value = FormFieldErrors.of(e, snapshot = sent)
                            error.value = fieldErrors.value.banner(FormFieldKeys.EXPENSE_REPORT, store.errorText(e))
                        }
                        // isSaving is cleared after both success and failure, which re-enables the
                        // button's loading state.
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
    // Only mileage lines fetch categories. A failing call or an empty scale keeps the default
    // list. Keys are sorted as numbers with non-numeric keys last, so "10","5","7" becomes
    // "5","7","10".
    LaunchedEffect(repo) {
        if (!line.isMileage) return@LaunchedEffect
        val ik = runCatching { repo?.categories() }.getOrNull()?.ikBareme?.keys?.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        if (!ik.isNullOrEmpty()) cvOptions.value = ik
    }

    val description = remember { mutableStateOf(line.description ?: "") }
    // Only the first ten characters are kept, matching the comparison linePatch makes.
    val date = remember { mutableStateOf(line.date?.take(10) ?: "") }
    val amount = remember { mutableStateOf(ExpenseEdit.fmt(line.amount)) }
    // Starting empty makes an untouched VAT field send nothing, since linePatch skips blank rates.
    val vatRate = remember { mutableStateOf("") }                 // vide = inchangé
    val km = remember { mutableStateOf(ExpenseEdit.fmt(line.distanceKm)) }
    // null means no chip is picked, and linePatch then leaves out vehicle_power_cv.
    val cv = remember { mutableStateOf<String?>(null) }           // null = inchangé
    val affaire = remember { mutableStateOf(line.affaire?.id?.let { it to line.affaire!!.label }) }
    val customer = remember { mutableStateOf(line.customer?.id?.let { it to line.customer!!.label }) }
    val showDate = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf(FormFieldErrors()) }


    /** Éditabilité du champ selon le schéma servi. */
    fun ed(key: String): Boolean = ExpenseLineForm.editable(schema, key)

    // This map includes vat_rate and cv even when they are empty or null, so error lookups see
    // exactly what the user left.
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
            // When the line has no category name, only the fixed notice is shown.
            Text(
                listOfNotNull(line.categoryName, "catégorie et justificatif non modifiables")
                    .joinToString(" — "),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
            error.value?.let { KrmErrorBanner(message = it) }

            // The raw date text is shown when expenseFmtDate cannot format it.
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
                                    // Tapping the selected chip again clears it back to null
                                    // (unchanged). Taps do nothing when the field is not editable.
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

            // inherited shows the note's own links, or a fixed text when the note has none.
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

    // A dismissed or empty pick (null) keeps the current date and only closes the dialog.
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
