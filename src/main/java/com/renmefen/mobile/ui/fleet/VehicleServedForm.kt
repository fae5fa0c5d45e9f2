package com.renmefen.mobile.ui.fleet

import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Aides du formulaire véhicule piloté par le schéma serveur : libellés, options,
 * longueurs, éditabilité et épuration du corps envoyé. Sans schéma, les valeurs
 * de repli s'appliquent.
 */
object VehicleServedForm {

    /** Clé de contexte du formulaire mobile. */
    const val FORM = "vehicle"

    /** Capacité requise pour le schéma du formulaire véhicule. */
    const val CAPABILITY = "forms.schema.vehicle"

    /** Mode dérivé de `existingUuid` : null ⇒ création, sinon mise à jour. */
    fun mode(existingUuid: String?): String = if (existingUuid == null) "create" else "update"

    /** Message affiché lorsque l'enregistrement est refusé. */
    const val DENIED = "Votre compte ne permet pas d'enregistrer ce véhicule."

    /** Libellé : libellé serveur (avec marque) si la clé existe, sinon le fallback. */
    fun label(scope: ServerFormSchema?, key: String, fallback: String): String =
        if (scope != null && scope.has(key)) scope.labelWithMark(key, fallback.removeSuffix(" *"))
        else fallback

    /** Options du schéma, sinon le fallback. */
    fun options(scope: ServerFormSchema?, key: String, fallback: List<Pair<String, String>>) =
        scope?.options(key, fallback) ?: fallback

    /** `max_length` du schéma ; null sans schéma. */
    fun maxLength(scope: ServerFormSchema?, key: String): Int? = scope?.maxLength(key)

    /** Tronque la saisie selon le schéma ; sans schéma, la nouvelle valeur est conservée. */
    fun clip(scope: ServerFormSchema?, key: String, old: String, new: String): String =
        (scope?.clip(key, old, new)) ?: new

    /** Champ éditable ; sans schéma, tout champ l'est. */
    fun editable(scope: ServerFormSchema?, key: String): Boolean = scope?.isEditable(key) ?: true

    /** Soumission autorisée ; sans schéma, true. */
    fun canSubmit(scope: ServerFormSchema?): Boolean = scope?.canSubmit ?: true

    /**
     * Corps envoyé : sans schéma, les champs tels quels ; sinon seuls les champs
     * éditables sont conservés.
     */
    fun body(scope: ServerFormSchema?, fields: Map<String, Any?>): Map<String, Any?> {
        // Without a schema no field is known to be read-only, so the caller's map itself is
        // returned unchanged.
        if (scope == null) return fields
        // LinkedHashMap keeps the caller's field order in the filtered body.
        val out = LinkedHashMap<String, Any?>()
        // A key is kept only when isEditable returns true for it; empty input gives an empty map.
        // Example: name and vin with vin read-only sends only name.
        for ((key, value) in fields) if (editable(scope, key)) out[key] = value
        return out
    }
}
