package com.renmefen.mobile.ui.forms

/** Conversions pures des valeurs sérialisées par Moshi. */
internal object ServerFormValues {
    fun text(v: Any?): String? = when (v) {
        is String  -> v
        // Les nombres entiers s'affichent sans partie décimale.
        is Number  -> { val d = v.toDouble(); if (d % 1.0 == 0.0) v.toLong().toString() else v.toString() }
        is Boolean -> v.toString()
        else       -> null
    }

    /**
     * A string other than "1" or "true" gives false, not def.
     */
    fun bool(v: Any?, def: Boolean): Boolean = when (v) {
        is Boolean -> v
        is Number  -> v.toInt() != 0
        is String  -> v == "1" || v == "true"
        else       -> def
    }

    /** Accepte les saisies humaines (11,5 / 11.5 / espaces d'usage). */
    fun number(s: String): Double? = s
        .replace("\u0020", "")
        .replace('\u00A0', ' ')
        .replace("\u0020", "")
        .replace(',', '.')
        .trim()
        .ifEmpty { null }
        ?.toDoubleOrNull()

    /** Numérique d'affichage : 11.5 -> 11,5 ; 5.0 -> 5. */
    fun fmt(d: Double): String =
        if (d % 1.0 == 0.0) d.toLong().toString() else d.toString().replace('.', ',')

    /** Taille lisible en Ko ou Mo (1 Mo = 1024 Ko). */
    fun sizeLabel(kb: Int): String = when {
        // For example, 1536 gives round(15.0) / 10 = 1,5 Mo, and 2000 gives 2 Mo.
        kb >= 1024 && kb % 1024 == 0 -> "${kb / 1024} Mo"
        kb < 1024 -> "$kb Ko"
        else -> "${fmt(Math.round(kb / 102.4) / 10.0)} Mo"
    }

    fun list(v: Any?): List<String> = when (v) {
        is List<*> -> v.mapNotNull { item -> text(item)?.trim()?.takeIf { it.isNotEmpty() } }
        // Valeurs séparées par des virgules : a,b
        is String  -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        else       -> emptyList()
    }

    /**
     * Entries that are not maps are dropped, and a non-list gives an empty list.
     */
    fun rows(v: Any?): List<Map<String, Any?>> =
        (v as? List<*>)?.filterIsInstance<Map<String, Any?>>().orEmpty()

    /**
     * For example, "08:30:00" becomes "08:30", and only for the time format.
     */
    fun normalizeTime(f: ServerFormField, v: String): String =
        if (f.format == "time" && Regex("""^\d{2}:\d{2}:\d{2}$""").matches(v)) v.take(5) else v

    /** Égalité sémantique de deux valeurs de champ. */
    fun same(a: Any?, b: Any?): Boolean {
        // If either side is a list, "a,b" equals ["a", "b"].
        if (a is List<*> || b is List<*>) return list(a) == list(b)
        // null, blank and "" all compare equal.
        return (text(a)?.trim().orEmpty()) == (text(b)?.trim().orEmpty())
    }
}
