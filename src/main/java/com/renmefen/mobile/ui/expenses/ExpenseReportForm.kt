package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formulaire « Créer un rapport » : champs titre (200) + notes (5000), bornes
 * lues depuis le schéma serveur avec secours local, affichage readonly/required.
 */
object ExpenseReportForm {
    const val FORM = "expense_report"
    const val CAPABILITY = "forms.schema.expense_report"

    // Secours local si le schéma est absent.
    const val TITLE_MAX = 200
    const val NOTES_MAX = 5000

    /** Libellé serveur d'un champ, sinon secours. */
    fun label(schema: ServerFormSchema?, key: String, fallback: String): String =
        schema?.label(key, fallback) ?: fallback

    /** Clé du titre dans le schéma serveur. */
    private const val KEY_TITLE = "title"

    /** Obligatoire (serveur si présent, sinon vrai). */
    fun titleRequired(schema: ServerFormSchema?): Boolean =
        schema?.let { if (it.has(KEY_TITLE)) it.isRequired(KEY_TITLE) else null } ?: true

    fun titleLabel(schema: ServerFormSchema?): String =
        label(schema, KEY_TITLE, "Titre") + if (titleRequired(schema)) " *" else ""

    /** Défaut matérialisé du titre : « Note de frais du » suivi de la date du jour en français. */
    fun defaultTitle(today: LocalDate): String =
        "Note de frais du " + today.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH))

    fun initialTitle(schema: ServerFormSchema?, today: LocalDate): String =
        schema?.default(KEY_TITLE) ?: defaultTitle(today)

    /** Notes : obligatoires seulement si le schéma serveur l'exige, sinon facultatives. */
    fun notesLabel(schema: ServerFormSchema?): String {
        // Notes absent from the schema are treated as optional, unlike the title.
        val req = schema?.let { if (it.has("notes")) it.isRequired("notes") else null } ?: false
        return label(schema, "notes", "Notes") + if (req) " *" else " (facultatif)"
    }

    fun editable(schema: ServerFormSchema?, key: String): Boolean =
        schema?.isEditable(key) ?: true

    /** can_submit du schéma ; absent ⇒ autorisé. */
    fun canSubmit(schema: ServerFormSchema?): Boolean = schema?.canSubmit ?: true

    /** Corps final : vide → null, clé readonly → null. */
    fun body(
        schema: ServerFormSchema?,
        title: String,
        notes: String,
        affaireId: Long? = null,
        customerId: Long? = null,
    ): ExpenseCreateBody {
        val t = title.trim()
        val n = notes.trim()
        return ExpenseCreateBody(
            title = if (editable(schema, KEY_TITLE)) t else null,
            notes = if (n.isBlank()) null else n.takeIf { editable(schema, "notes") },
            affaireId = ExpenseLinks.sent(schema, "affaire_id", affaireId),
            customerId = ExpenseLinks.sent(schema, "customer_id", customerId),
        )
    }

    private fun localMax(key: String): Int? = when (key) {
        KEY_TITLE -> TITLE_MAX
        "notes" -> NOTES_MAX
        else -> null
    }

    /** Tronque la frappe à la borne : [ServerFormSchema.clip] si le schéma en fixe une, sinon borne locale. */
    fun clip(schema: ServerFormSchema?, key: String, old: String, new: String): String {
        // A server max length takes precedence, and the local bound is then ignored. A non-null
        // maxLength also means schema is non-null here.
        if (schema?.maxLength(key) != null) return schema.clip(key, old, new)
        val max = localMax(key) ?: return new
        // Only input that grows past the bound is cut. Deleting or same-length edits pass even
        // when already over it, so longer loaded text stays editable.
        return if (new.length > max && new.length > old.length) {
            // With max 200, old at 200 chars and new at 205, old is kept. With old at 150 and a
            // paste making 260, the first 200 chars are kept.
            if (old.length >= max) old else new.take(max)
        } else {
            new
        }
    }

    /** Erreurs montrées au clic (Créer) : [ServerFormSchema.validate] quand le schéma
     *  décrit le titre, sinon contrôle local (titre requis, bornes de longueur ;
     *  `notes` requis n'est pas vérifié localement). */
    fun issues(schema: ServerFormSchema?, title: String, notes: String): Map<String, String> {
        val values = linkedMapOf(KEY_TITLE to title, "notes" to notes)
        // The server rules apply only when the schema describes the title. A schema without title
        // falls back to the local checks.
        if (schema != null && schema.has(KEY_TITLE)) return schema.validate(values)
        val out = LinkedHashMap<String, String>()
        val t = title.trim()
        when {
            // Lengths are checked after trim, so a title of spaces only counts as empty.
            t.isEmpty() -> out["title"] = "Titre : champ obligatoire."
            t.length > TITLE_MAX -> out["title"] = "Titre : $TITLE_MAX caractères maximum."
        }
        if (notes.trim().length > NOTES_MAX) {
            out["notes"] = "Notes : $NOTES_MAX caractères maximum."
        }
        return out
    }
}
