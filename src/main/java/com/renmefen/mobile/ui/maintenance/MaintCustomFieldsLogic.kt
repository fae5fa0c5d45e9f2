package com.renmefen.mobile.ui.maintenance

/**
 * Logique pure de l'écran des champs personnalisés d'un contrat de maintenance.
 *
 * [changed] restreint l'envoi aux seules valeurs réellement modifiées.
 */
object MaintCustomFieldsLogic {
    /** Capacité requise. */
    const val CAPABILITY = "maintenance.custom_fields"

    /** Clé de valeur d'un champ : `values.<uuid>`. */
    fun key(uuid: String): String = "values.$uuid"

    /**
     * Affichage d'une valeur sauvegardée (dates formatées, cases à cocher en « Oui »/« Non »).
     * `null` = aucune valeur.
     */
    fun display(f: MaintCustomFieldDto): String? = when (f.type) {
        "date" -> f.value?.takeIf { it.isNotBlank() }?.let { fmtDate(it) ?: it }
        "file" -> f.fileName?.takeIf { it.isNotBlank() }
        "checkbox" -> if (f.value == "1") "Oui" else "Non"
        else -> f.value?.takeIf { it.isNotBlank() }
    }

    /** Un champ est modifiable s'il n'a pas `editable == false` et n'est pas un fichier. */
    fun editable(f: MaintCustomFieldDto): Boolean =
        f.editable != false && f.type != "file"

    /**
     * Valeurs initiales du formulaire : seuls les champs modifiables, valeur = `value` serveur
     * brute (ou `""`, `"0"` pour une case à cocher sans valeur).
     */
    fun initial(fields: List<MaintCustomFieldDto>): Map<String, String> =
        fields.filter { editable(it) }.associate { it.uuid to (it.value ?: if (it.type == "checkbox") "0" else "") }

    /**
     * Diff entre la valeur chargée et la saisie courante — ne renvoie que les clés modifiées.
     */
    fun changed(initial: Map<String, String>, current: Map<String, String>): Map<String, String> =
        current.filter { (k, v) -> initial[k] != v }

    /**
     * Champs groupés par `group_uuid`, dans l'ordre de première apparition, chaque bloc portant le
     * libellé `group` de son premier champ.
     */
    fun grouped(fields: List<MaintCustomFieldDto>): List<Pair<String?, List<MaintCustomFieldDto>>> =
        fields.groupBy { it.groupUuid }.map { (_, list) -> list.first().group to list.toList() }
}
