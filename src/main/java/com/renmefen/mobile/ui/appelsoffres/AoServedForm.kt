package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.ui.forms.ServerFormLookup
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues

/**
 * Adapter serveur du formulaire « Appel d'offres ».
 * Le schéma servi pilote libellés, éditabilité, clipping, validation avant envoi et
 * envoi restreint aux champs éditables. Sans schéma, le formulaire reste utilisable
 * avec des contrôles locaux.
 */
object AoServedForm {
    /** Formulaire servi par le serveur. */
    const val FORM = "appel_offre"

    /** Capacité exigée pour créer/modifier un AO. */
    const val CAPABILITY = "forms.schema.appel_offre"

    /** Message UI quand la capacité manque. */
    const val DENIED = "Votre compte ne permet pas d'enregistrer cet appel d'offres."

    /** Champs applicatifs que le schéma couvre. */
    val KEYS = setOf(
        "name", "customer_id", "ao_reference", "date_remise_offre", "budget",
        "site_address", "site_postal_code", "site_city", "surface_m2", "building_type",
        "description"
    )

    /** Mode de servage : création sans id, édition avec l'id de l'AO. */
    fun mode(existingUuid: String?): String = if (existingUuid == null) "create" else "update"

    /** Libellé servi (obligatoire = marque ` *`) ; fallback quand le champ est absent. */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String {
        // A field the schema does not serve keeps the local label as given, including any " *" it
        // already carries.
        if (schema == null || !schema.has(key)) return fallback
        // `labelWithMark` ajoute déjà l'astérisque obligatoire serveur.
        return schema.labelWithMark(key, fallback.removeSuffix(" *"))
    }

    /** Champ éditable selon le schéma ; sans schéma, éditable. */
    fun editable(schema: ServerFormSchema?, key: String): Boolean =
        schema?.isEditable(key) ?: true

    /** Enregistrer autorisé selon `can_submit` ; absence de schéma = autorisé. */
    fun canSubmit(schema: ServerFormSchema?): Boolean = schema?.canSubmit ?: true

    /** Clipping servi par le schéma ; à défaut, la nouvelle valeur telle quelle. */
    fun clip(schema: ServerFormSchema?, key: String, old: String, s: String): String =
        schema?.clip(key, old, s) ?: s

    /** Lookup client, si le champ est éditable et le lookup autorisé par le schéma. */
    fun customerLookup(schema: ServerFormSchema?): ServerFormLookup? =
        schema?.field("customer_id")?.takeIf { it.editable }?.lookup?.takeIf { it.allowed }

    /** Erreurs par champ : validation du schéma servi, ou contrôles locaux sans schéma. */
    fun problems(
        schema: ServerFormSchema?,
        values: Map<String, String>,
        original: Map<String, String>? = null
    ): Map<String, String> {
        // Insertion order is kept, so errors come out in the order they were found.
        val out = LinkedHashMap<String, String>()
        if (schema == null) {
            // Without a schema, budget and surface are checked only when non-blank, so an empty
            // value passes.
            for ((k, label) in listOf("budget" to "Budget", "surface_m2" to "Surface")) {
                val v = values[k]?.trim().orEmpty()
                if (v.isNotEmpty() && parse(v) == null) out[k] = "$label illisible."
            }
            // Without a schema, name is the only required field, and whitespace alone counts as
            // empty.
            if (values["name"].isNullOrBlank()) out["name"] = "L'objet de l'appel d'offres est obligatoire."
            return out
        }
        // Ne valider que les champs couverts par ce schéma.
        val servedValues = values.filterKeys { schema.has(it) }
        // La validation du schéma reçoit aussi les valeurs d'origine.
        for ((k, msg) in schema.validate(servedValues, original)) out.putIfAbsent(k, msg)
        // Because of putIfAbsent, only the first message for each field is kept.
        return out
    }

    /** Charge utile restreinte aux champs éditables selon le schéma. */
    fun body(schema: ServerFormSchema?, fields: Map<String, Any>): Map<String, Any> {
        // Without a schema every field is sent, which matches editable() defaulting to true.
        if (schema == null) return fields
        return buildMap {
            // Only keys are filtered; values are passed through unchanged.
            for ((k, v) in fields) if (editable(schema, k)) put(k, v)
        }
    }

    /**
     * The local check treats a null result as unreadable input.
     */
    fun parse(s: String): Double? = ServerFormValues.number(s)
}
