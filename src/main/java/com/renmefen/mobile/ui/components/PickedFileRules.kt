package com.renmefen.mobile.ui.components

import android.webkit.MimeTypeMap
import com.renmefen.mobile.ui.forms.ServerFormValues

/**
 * Règles pures des fichiers choisis : nom neutre des photos, taille maximale et types acceptés.
 * Les [tokens] sont des types MIME (`image/png`, `image/` + `*`) ou des extensions (`pdf`, `.jpg`).
 */
object PickedFileRules {
    /** Nom neutre d'une photo recompressée, ex. `justificatif_1718000000000.jpg`. */
    fun neutralPhotoName(prefix: String, millis: Long): String = "${prefix}_$millis.jpg"

    /** Refus lisible, ou null si le fichier est accepté ([size] en octets, [maxKb] en Ko). */
    fun check(name: String, mime: String, size: Int, maxKb: Int?, tokens: List<String>?): String? = when {
        maxKb != null && size > maxKb * 1024L -> "$name : ${ServerFormValues.sizeLabel(maxKb)} maximum."
        !accepts(name, mime, tokens) -> "$name : format non accepté."
        else -> null
    }

    /** Types MIME proposés au sélecteur de documents ; tout type sans contrainte. */
    fun mimeFilter(tokens: List<String>?): Array<String> =
        tokens.orEmpty().mapNotNull { mimeOf(it) }.distinct().ifEmpty { listOf("*/*") }.toTypedArray()

    private fun accepts(name: String, mime: String, tokens: List<String>?): Boolean {
        if (tokens.isNullOrEmpty()) return true
        val ext = name.substringAfterLast('.', "").lowercase()
        return tokens.any { t ->
            val token = t.trim().lowercase()
            when {
                token.endsWith("/*") -> mime.lowercase().startsWith(token.dropLast(1))
                '/' in token -> token == mime.lowercase()
                else -> token.removePrefix(".") == ext || mimeOf(token) == mime.lowercase()
            }
        }
    }

    private fun mimeOf(token: String): String? {
        val t = token.trim().lowercase()
        return if ('/' in t) t else MimeTypeMap.getSingleton().getMimeTypeFromExtension(t.removePrefix("."))
    }
}
