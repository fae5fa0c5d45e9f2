package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.forms.ServerFormValues
import kotlin.Pair

/**
 * Formulaire projet piloté par le schéma SERVEUR `project`. L'étiquetage, le
 * clipping et le payload viennent du socle commun [ProjFormCommon] ; ici : les
 * listes/défauts propres au projet.
 */
internal object ProjectForm {
    const val FORM = "project"
    const val CAPABILITY = "forms.schema.project"

    /** Bornes indicatives (le serveur reste l'autorité, pas d'erreur inventée). */
    const val NAME_MAX = 255
    const val CODE_MAX = 50

    /** Mode d'enregistrement courant selon création ou mise à jour. */
    fun mode(creating: Boolean): String = if (creating) "create" else "update"

    /** Libellé serveur d'un champ, repli stable sinon. */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String =
        ProjFormCommon.label(schema, key, fallback)

    /** Champ éditable d'après le schéma. */
    fun editable(schema: ServerFormSchema?, key: String): Boolean = ProjFormCommon.editable(schema, key)

    /** Options de statut : serveur si présentes, repli stable sinon. */
    fun statuses(schema: ServerFormSchema?): List<Pair<String, String>> =
        schema?.options("status", PROJECT_STATUSES) ?: PROJECT_STATUSES

    /** Options de priorité : serveur si présentes, repli stable sinon. */
    fun priorities(schema: ServerFormSchema?): List<Pair<String, String>> =
        schema?.options("priority", TASK_PRIORITIES) ?: TASK_PRIORITIES

    /** Statut par défaut : schéma → settings serveur → repli « active ». */
    fun defaultStatus(schema: ServerFormSchema?): String =
        schema?.default("status")
            ?: schema?.settingString("default_status")?.ifBlank { null }
            ?: "active"

    /** Priorité par défaut : schéma → settings serveur → repli « normal ». */
    fun defaultPriority(schema: ServerFormSchema?): String =
        schema?.default("priority")
            ?: schema?.settingString("default_priority")?.ifBlank { null }
            ?: "normal"

    /** Indication de code : vide si le code automatique est désactivé, sinon avec le préfixe serveur s'il existe. */
    fun codePlaceholder(schema: ServerFormSchema?): String {
        // Only an explicit false hides the hint. No schema or no auto_code setting keeps the
        // generic text.
        if (schema?.settingBool("auto_code") == false) return ""
        val prefix = schema?.settingString("code_prefix")?.ifBlank { null }
        return if (prefix != null) "Généré automatiquement ($prefix…)" else "Généré automatiquement"
    }

    /** Valeur client : l'id tel quel. */
    fun customerValue(customerId: Long?): Long? = customerId

    /** Saisie bornée par le schéma côté frappe (nom/code). */
    fun clip(schema: ServerFormSchema?, key: String, old: String, new: String): String =
        ProjFormCommon.clip(
            schema,
            key,
            when (key) {
                "name" -> NAME_MAX
                "code" -> CODE_MAX
                else -> null
            },
            old,
            new,
        )

    /** Payload d'envoi construit par le socle commun. */
    fun payload(schema: ServerFormSchema?, fields: Map<String, Any?>): Map<String, Any?> =
        ProjFormCommon.payload(schema, fields)

    /**
     * Libellé d'un champ marqué obligatoire ; sans schéma, la marque « * » n'est
     * ajoutée que si [requiredFallback].
     */
    fun labelWithMark(schema: ServerFormSchema?, key: String, fallback: String, requiredFallback: Boolean = false): String =
        schema?.labelWithMark(key, fallback)
            ?: (if (requiredFallback) "$fallback *" else fallback)

    /** Soumission autorisée d'après le socle commun. */
    fun canSubmit(schema: ServerFormSchema?): Boolean = ProjFormCommon.canSubmit(schema)

    /** Description bornée par le schéma. */
    fun clipDescription(schema: ServerFormSchema?, old: String, new: String): String =
        schema?.clip("description", old, new) ?: new

    /** Montant borné sur son max schéma (frappe bornée, sans erreur). */
    fun clipAmount(schema: ServerFormSchema?, key: String, old: String, new: String): String {
        // Without a schema max, or when the input does not parse as a number, it is accepted
        // unchanged.
        val max = schema?.field(key)?.max ?: return new
        val n = ServerFormValues.number(new) ?: return new
        // Only a keystroke that lengthens the text past max is refused. With max 100, typing
        // "1000" after "100" keeps "100", while shortening an over-max value still goes through so
        // it can be brought back under.
        return if (n > max && new.length > old.length) old else new
    }

    /**
     * Contrôles avant envoi : nom requis, cohérence des dates (fin ≥ début,
     * clé `end_date`), puis validation du schéma serveur.
     * [values]/[original] bruts. Le serveur reste l'autorité pour le reste.
     */
    fun issues(
        schema: ServerFormSchema?,
        values: Map<String, Any?>,
        original: Map<String, Any?>? = null,
    ): Map<String, String> {
        // Insertion order is kept, so the name message comes first, then end_date, then schema
        // messages.
        val out = linkedMapOf<String, String>()
        // Nom : requis si envoyé (repli client ; le serveur durcira).
        val name = ProjFormCommon.text(values["name"]).trim()
        // A name missing from values is not checked, and a name the schema marks not editable
        // never gets a message.
        if ("name" in values && name.isEmpty()) {
            if (editable(schema, "name")) out["name"] = "${label(schema, "name", "Nom")} : champ obligatoire."
        }
        // Cohérence date de fin ≥ date de début (ISO YYYY-MM-DD → comparaison lexicale).
        val s = ProjFormCommon.text(values["start_date"]).take(10)
        val e = ProjFormCommon.text(values["end_date"]).take(10)
        // Only the first 10 characters are compared, so a value with a time part is judged on its
        // date alone. The check is skipped when either date is empty.
        if (s.isNotEmpty() && e.isNotEmpty() && e < s) {
            out["end_date"] = "${label(schema, "end_date", "Fin")} : doit suivre « ${label(schema, "start_date", "Début")} »."
        }
        // Autres bornes/requis serveur, sans écraser les messages propres.
        if (schema != null) {
            // putIfAbsent keeps the name and end-date messages set above when the schema reports
            // an issue for the same key.
            for ((k, v) in schema.validate(
                values.mapValues { (_, v) -> ProjFormCommon.text(v) },
                original?.mapValues { (_, v) -> ProjFormCommon.text(v) },
            )) out.putIfAbsent(k, v)
        }
        return out
    }
}
