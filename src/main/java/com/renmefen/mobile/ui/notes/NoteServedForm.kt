package com.renmefen.mobile.ui.notes

import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.util.Locale

/**
 * Formulaire de création/édition de note piloté par le schéma serveur
 * (`forms.schema.note`), avec un repli local minimal quand aucun schéma
 * n'est livré.
 */
object NoteServedForm {

    const val FORM = "note"
    const val CAPABILITY = "forms.schema.note"

    /**
     * A null id means a new note, so any non-null id, even 0, selects "update".
     */
    fun mode(existingId: Long?): String = if (existingId == null) "create" else "update"

    /**
     * Libellé d'un champ livré par le serveur, avec la marque d'obligation
     * fournie par le schéma. [fallback] est utilisé tel quel quand le schéma
     * ne connaît pas le champ ; sa marque ` *` éventuelle est retirée sinon.
     */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String =
        if (schema != null && schema.has(key)) {
            // The local " *" is stripped so the schema's mark is not doubled. For example, "Title
            // *" becomes "Title" before being marked.
            schema.labelWithMark(key, fallback.removeSuffix(" *"))
        } else {
            fallback
        }

    /** Limite de saisie du schéma serveur ; sans schéma, la nouvelle valeur est gardée. */
    fun clip(schema: ServerFormSchema?, key: String, old: String, new: String): String =
        schema?.clip(key, old, new) ?: new

    /** Couleur par défaut du schéma en minuscules, à défaut `#fff9c4`. */
    fun defaultColor(schema: ServerFormSchema?): String =
        schema?.default("color")?.lowercase() ?: "#fff9c4"

    /**
     * Palette affichée : [NOTE_COLORS] en minuscules, précédée de la couleur
     * par défaut du schéma et de la couleur courante si elles n'y figurent pas.
     */
    fun palette(schema: ServerFormSchema?, current: String?): List<String> {
        val out = NOTE_COLORS.map { it.lowercase() }.toMutableList()
        listOfNotNull(
            schema?.default("color")?.lowercase(),
            current?.lowercase()?.takeIf { it.isNotBlank() },
        ).forEach { if (it !in out) out.add(0, it) }
        return out
    }

    /**
     * Motif de refus quand le schéma interdit la soumission en création :
     * message de limite si `max_per_user` est positif, motif générique sinon.
     * `null` = création ouverte ou mode update.
     */
    fun refusal(schema: ServerFormSchema?, creating: Boolean): String? {
        // Update mode and forms with no schema are never refused here.
        if (!creating || schema == null || schema.canSubmit) return null
        // A missing or non-numeric max_per_user falls back to the generic message. A value of 5.0
        // becomes 5, and 0 or less is treated as no limit.
        val max = (schema.setting("max_per_user") as? Number)?.toInt()
        return if (max != null && max > 0) {
            "Limite de $max notes atteinte : archivez ou supprimez des notes pour en créer de nouvelles."
        } else {
            "Votre compte ne permet pas de créer une note."
        }
    }

    /**
     * Erreurs de validation par champ, au regard des valeurs d'origine (update).
     *
     * Sans schéma, seul le titre vide est signalé.
     */
    fun problems(
        schema: ServerFormSchema?,
        title: String,
        content: String,
        color: String,
        original: Map<String, Any?>? = null,
    ): Map<String, String> {
        if (schema == null) {
            return if (title.isBlank()) mapOf("title" to "Le titre est obligatoire.") else emptyMap()
        }
        return schema.validate(
            mapOf("title" to title, "content" to content, "color" to color),
            original,
        )
    }

}
