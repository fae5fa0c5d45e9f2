package com.renmefen.mobile.ui.forms

import com.renmefen.mobile.data.ApiException
import java.math.BigInteger

/**
 * Erreurs de champ renvoyées par le serveur ou relevées localement.
 *
 * Ce type porte le libellé par champ ([fields]) et une photo de la saisie
 * ([snapshot]) prise au moment de l'envoi : dès que la valeur d'un champ ne
 * correspond plus à la photo, son libellé n'est plus affiché.
 *
 * Les clés sont ramenées à leur groupe par [group]. Les défauts sans champ
 * précis sont rangés sous [GENERAL] et remontent dans [banner].
 */
data class FormFieldErrors(
    val fields: Map<String, String> = emptyMap(),
    val snapshot: Map<String, Any?> = emptyMap(),
) {
    /** Libellé renvoyé pour [key], s'il n'a pas été invalidé par une correction. */
    fun message(key: String, current: Map<String, Any?>? = null): String? {
        val signalled = group(key)
        val label = fields[signalled] ?: return null
        if (current != null) {
            // La clé exacte est prise si la photo la connaît, sinon celle du groupe ;
            // une clé absente de la photo ne prouve aucune correction.
            val snapshotKey = if (key in snapshot) key else signalled
            if (snapshotKey in snapshot && snapshot[snapshotKey] != current[snapshotKey]) return null
        }
        return label
    }

    /** Messages dont le champ n'a pas de repère sur ce formulaire. */
    fun unshown(shown: Collection<String>): List<String> {
        val visible = shown.map(::group).toSet()
        return fields.filterKeys { it !in visible }.values.distinct()
    }

    /**
     * Texte de la bannière : [general] quand tout est déjà signalé sur un champ,
     * sinon l'invitation à corriger suivie d'au plus trois messages sans repère.
     */
    fun banner(shown: Collection<String>, general: String? = null): String? {
        if (fields.isEmpty()) return general
        val visible = shown.map(::group).toSet()
        // Tout est signalé sous un champ visible : pas de détail à ajouter.
        if (fields.keys.all { it in visible }) return general ?: fields.values.first()
        val others = unshown(shown)
        return when {
            others.isEmpty() -> FIX_FIELDS
            else -> "$FIX_FIELDS ${others.take(3).joinToString("")}"
        }
    }

    /** Sans [key] : le champ ne doit pas rester désigné après une correction. */
    fun without(key: String): FormFieldErrors = copy(fields = fields - group(key))

    val isEmpty: Boolean get() = fields.isEmpty()

    companion object {
        /** Clé d'un défaut sans champ précis à montrer. */
        const val GENERAL = "_form"

        /** Début de la bannière quand des défauts n'ont pas de champ visible. */
        const val FIX_FIELDS = "Corrigez les champs signalés."

        /** Ordre des clés : segments numériques comparés comme des nombres, les autres comme du texte. */
        private val KEY_ORDER = Comparator<String> { a, b ->
            val pa = a.split(*charArrayOf())
            val pb = b.split(*charArrayOf())
            for (i in 0 until minOf(pa.size, pb.size)) {
                val x = pa[i]
                val y = pb[i]
                val c = if (x.isNotEmpty() && y.isNotEmpty() && x.all { it.isDigit() } && y.all { it.isDigit() }) {
                    BigInteger(x).compareTo(BigInteger(y))
                } else {
                    x.compareTo(y)
                }
                if (c != 0) return@Comparator c
            }
            pa.size - pb.size
        }

        /** Segments placés avant le premier segment numérique, ou la clé telle quelle. */
        fun group(key: String): String {
            val parts = key.split(*charArrayOf())
            val i = parts.indexOfFirst { part -> part.isNotEmpty() && part.all { it.isDigit() } }
            return if (i > 0) parts.subList(0, i).joinToString(".") else key
        }

        /** Un seul libellé par groupe : celui de la première clé dans [KEY_ORDER]. */
        fun regroup(raw: Map<String, String>): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            for (k in raw.keys.sortedWith(KEY_ORDER)) {
                val g = group(k)
                if (g !in out) out[g] = raw.getValue(k)
            }
            return out
        }

        fun of(e: Throwable?, snapshot: Map<String, Any?> = emptyMap()): FormFieldErrors {
            val map = (e as? ApiException)?.fieldErrors
            return FormFieldErrors(regroup(map ?: emptyMap()), snapshot)
        }

        /** Défauts relevés avant l'envoi ; les messages vides sont ignorés. */
        fun local(problems: Map<String, String?>, snapshot: Map<String, Any?> = emptyMap()): FormFieldErrors {
            val kept = problems.filterValues { !it.isNullOrBlank() }.mapValues { it.value!! }
            return FormFieldErrors(regroup(kept), snapshot)
        }

        fun local(key: String?, message: String?, snapshot: Map<String, Any?> = emptyMap()): FormFieldErrors =
            local(
                if (message == null) emptyMap<String, String?>() else mapOf((key ?: GENERAL) to message),
                snapshot,
            )
    }
}
