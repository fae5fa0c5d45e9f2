package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Action « À faire » livrée par le serveur : bouton simple (`path` + `body`), bouton à saisie
 * (`input`, `input_required`) avec confirmation éventuelle, ou renvoi vers le web (`web_url`)
 * quand il n'y a pas de `path`.
 */
@JsonClass(generateAdapter = false)
data class TodoAction(
    val key: String? = null,
    val label: String? = null,
    val kind: String? = null,
    val method: String? = null,
    val path: String? = null,
    val body: Any? = null,     // valeurs fixes à renvoyer
    val input: Any? = null,    // {champ: label} à saisir
    @Json(name = "input_required") val inputRequired: List<String>? = null,
    val confirm: String? = null,
    val primary: Boolean? = null,
    val destructive: Boolean? = null,
    @Json(name = "web_url") val webUrl: String? = null,
    @Json(name = "web_mode") val webMode: String? = null,
) {
    /** Action exécutable seulement avec un `path` et un `label` non vides. */
    val usable: Boolean get() = !path.isNullOrBlank() && !label.isNullOrBlank()

    /** Action de handoff web : pas de `path`. */
    val webOnly: Boolean get() = path.isNullOrBlank()

    /** Valeurs fixes de `body` ; vide si ce n'est pas un objet. */
    val bodyValues: Map<String, Any?> get() = (body as? Map<String, Any?>) ?: emptyMap()

    /** Champs à saisir : clé → label serveur (la clé sert de label si la valeur manque). */
    val inputs: Map<String, String> get() =
        (input as? Map<*, *>)?.entries
            ?.associate { it.key.toString() to (it.value?.toString() ?: it.key.toString()) }
            ?: emptyMap()

    /** Déclenche le panneau de saisie (champs, clés obligatoires ou confirmation). */
    val needsPanel: Boolean get() = inputs.isNotEmpty() || !confirm.isNullOrBlank() || !inputRequired.isNullOrEmpty()
}
