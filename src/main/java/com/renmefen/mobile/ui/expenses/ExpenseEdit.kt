package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import java.util.Locale

/**
 * Edition d'un brouillon de NDF — PURE : décide ce qui doit être transmis (diff vs valeurs
 * d'origine), valide côté client, et ne fait AUCUNE I/O.
 * NDF = titre + notes + affaire + client ; ligne = description + date + montant/TVA (ou
 * distance/puissance fiscale si kilométrique) + affaire + client.
 */
object ExpenseEdit {
    const val MODE = "update"
    const val CAPABILITY = "hr.expenses.edit_draft"

    /** Édition autorisée : capacité ∧ can_edit serveur ∧ can.update non refusé. */
    fun canEdit(capability: Boolean, note: ExpenseDetail?): Boolean =
        capability && note?.canEdit == true && (note.can?.get(MODE) != false)

    /** Un lien n'est envoyé que si le champ est affiché et éditable. */
    private fun linkSent(schema: ServerFormSchema?, key: String): Boolean = ExpenseLinks.shown(schema, key) && editable(schema, key)

    /**
     * With no schema, every field counts as editable.
     */
    private fun editable(schema: ServerFormSchema?, key: String): Boolean = schema?.isEditable(key) ?: true

    /**
     * Null, empty and whitespace-only compare equal, so clearing a blank field is not a change.
     */
    private fun same(a: String?, b: String?): Boolean = (a ?: "").trim() == (b ?: "").trim()

    private fun num(s: String): Double? = ServerFormValues.number(s)

    /** PATCH NDF = seuls les champs que l'utilisateur a réellement changés vs l'original. */
    fun reportPatch(schema: ServerFormSchema?, original: ExpenseDetail, title: String, notes: String, affaire: Pair<Long, String>?, customer: Pair<Long, String>?): Map<String, Any?> {
        val patch = linkedMapOf<String, Any?>()
        if (editable(schema, "title") && !same(title, original.title)) patch["title"] = title.trim()
        if (editable(schema, "notes") && !same(notes, original.notes)) {
            patch["notes"] = notes.trim().ifBlank { null } // null = effacer
        }
        // Comparing ids only: removing a link sends null to unlink, and a relabelled pair with the
        // same id is not sent.
        if (linkSent(schema, "affaire_id") && affaire?.first != original.affaire?.id) {
            patch["affaire_id"] = affaire?.first
        }
        if (linkSent(schema, "customer_id") && customer?.first != original.customer?.id) {
            patch["customer_id"] = customer?.first
        }
        return patch
    }

    fun reportIssues(schema: ServerFormSchema?, patch: Map<String, Any?>): Map<String, String> {
        val issues = linkedMapOf<String, String>()
        // Only title and notes reach the schema validator; a null notes value is validated as "".
        val client = patch.filterKeys { it == "title" || it == "notes" }.mapValues { it.value as? String ?: "" }
        if (schema != null && schema.has("title")) {
            issues.putAll(schema.validate(client))
            // A blank title is always flagged; putIfAbsent keeps any message the schema already
            // gave.
            if ((patch["title"] as? String)?.isBlank() == true) {
                issues.putIfAbsent("title", "Titre : champ obligatoire.")
            }
        } else {
            // Sans schéma : bornes locales.
            (patch["title"] as? String)?.let {
                if (it.isBlank()) issues["title"] = "Titre : champ obligatoire."
                else if (it.length > 200) issues["title"] = "Titre : 200 caractères maximum."
            }
            if ((patch["notes"] as? String ?: "").length > 5000) {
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
        val patch = linkedMapOf<String, Any?>()
        if (editable(schema, "description")) {
            if (!same(description, line.description)) patch["description"] = description.trim()
        }
        // Only the first 10 characters are compared and sent, so trailing text on either side is
        // ignored; a blank date never clears the stored one.
        if (editable(schema, "date") && date.isNotBlank() && date.take(10) != line.date?.take(10)) {
            patch["date"] = date.take(10)
        }
        if (line.isMileage) {
            val dist = num(distance)
            // Text that fails to parse is sent raw so validation can report it; a parsed value
            // equal to the stored distance is left out.
            if (editable(schema, "distance_km") && distance.isNotBlank() && (dist == null || dist != line.distanceKm)) patch["distance_km"] = dist ?: distance.trim()
            if (editable(schema, "vehicle_power_cv")) {
                // Puissance fiscale vide : non transmise.
                if (!cv.isNullOrBlank()) patch["vehicle_power_cv"] = cv
            }
        } else {
            val amt = num(amount)
            if (editable(schema, "amount") && amount.isNotBlank() && (amt == null || amt != line.amount)) patch["amount"] = amt ?: amount.trim()
            val rate = num(vat)
            if (editable(schema, "vat_rate") && vat.isNotBlank()) patch["vat_rate"] = rate ?: vat.trim()
        }
        if (linkSent(schema, "affaire_id") && affaire?.first != line.affaire?.id) patch["affaire_id"] = affaire?.first
        if (linkSent(schema, "customer_id") && customer?.first != line.customer?.id) patch["customer_id"] = customer?.first
        return patch
    }

    fun lineIssues(schema: ServerFormSchema?, line: ExpenseLine, patch: Map<String, Any?>): Map<String, String> {
        val issues = linkedMapOf<String, String>()
        // Numbers go back to text for the schema validator; link ids are excluded.
        val values = patch.mapValues { (_, v) -> if (v is Number) ServerFormValues.fmt(v.toDouble()) else (v as? String ?: "") }
            .filterKeys { it in setOf("description", "date", "amount", "vat_rate", "distance_km", "vehicle_power_cv") }
        if (schema != null && schema.fields.isNotEmpty()) {
            issues.putAll(schema.validate(values))
            if ((patch["description"] as? String)?.isBlank() == true) issues.putIfAbsent("description", "Indiquez une description.")
        } else {
            (patch["description"] as? String)?.let {
                if (it.isBlank()) issues["description"] = "Indiquez une description."
                else if (it.length > 255) issues["description"] = "Description : 255 caractères maximum."
            }
            // A non-Number here is raw text that failed to parse; zero and negatives are rejected
            // too.
            patch["amount"]?.let { if (it !is Number || it.toDouble() <= 0) issues["amount"] = "Indiquez le montant de la dépense." }
            patch["distance_km"]?.let { if (it !is Number || it.toDouble() <= 0) issues["distance_km"] = "Indiquez la distance parcourue (km)." }
            patch["vat_rate"]?.let {
                // Both bounds are inclusive: 0 and 100 pass.
                if (it !is Number || it.toDouble() < 0 || it.toDouble() > 100) {
                    issues["vat_rate"] = "Taux de TVA invalide (0 à 100)."
                }
            }
        }
        return issues
    }

    /**
     * Examples: 12.0 gives "12", 12.5 gives "12,50" with the French comma, null gives "".
     */
    fun fmt(d: Double?): String = d?.let { if (it % 1.0 == 0.0) it.toLong().toString() else String.format(Locale.FRANCE, "%.2f", it) } ?: ""
}
