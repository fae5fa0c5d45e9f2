package com.renmefen.mobile.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.renmefen.mobile.data.KrmEnums

/**
 * Source unique de la sémantique des statuts : teinte (fond + texte) et libellé.
 *
 * Avec un [domain], la résolution passe d'abord par [KrmEnums] pour ce domaine, puis
 * retombe sur le jeu `status`.
 */
object KrmStatus {

    /** Couple sémantique (fond, texte). */
    data class Colors(val bg: Color, val fg: Color)

    /** Couleurs d'un statut dans un domaine donné, sinon celles du jeu `status`. */
    fun colors(status: String?, domain: String?): Colors {
        if (domain != null) {
            // A domain tone wins over the status set. A domain with no tone for this status falls
            // through.
            toneColors(KrmEnums.tone(domain, status))?.let { return it }
        }
        return colors(status)
    }

    /** Couleur pleine d'un ton, gris par défaut. */
    fun tint(tone: String?): Color = when (tone?.trim()?.lowercase()) {
        "success" -> KrmTheme.success
        "warning" -> KrmTheme.warning
        "info" -> KrmTheme.info
        "danger" -> KrmTheme.danger
        else -> KrmTheme.Gray.g500
    }

    /** Couleurs d'un ton (fond, texte) : telles quelles en clair, retintées en sombre via [adapt]. */
    fun toneColors(tone: String?): Colors? =
        when (tone?.trim()?.lowercase()) {
            "neutral" -> Colors(KrmTheme.Gray.g100, KrmTheme.Gray.g600)
            else -> toneBase(tone)?.let(::adapt)
        }

    /**
     * Light-mode pairs. adapt builds dark pairs from fg alone, so bg matters only in light mode.
     * toneColors resolves neutral itself without adapt, so neutral stays the same in dark mode.
     */
    internal fun toneBase(tone: String?): Colors? = when (tone?.trim()?.lowercase()) {
        "success" -> Colors(Color(0xFFDCFCE7), Color(0xFF15803D))
        "warning" -> Colors(Color(0xFFFEF9C3), Color(0xFF92400E))
        "info" -> Colors(Color(0xFFDBEAFE), Color(0xFF1E40AF))
        "danger" -> Colors(Color(0xFFFEE2E2), Color(0xFFB91C1C))
        "accent" -> Colors(Color(0xFFE0E7FF), Color(0xFF4338CA))
        "neutral" -> Colors(Color(0xFFF3F4F6), Color(0xFF4B5563))
        else -> null
    }

    /**
     * Chaîne d'affichage d'un statut. Avec un domaine, le libellé de [KrmEnums] pour ce
     * domaine prime ; sinon on retombe sur le jeu `status`, valeur inconnue affichée brute.
     */
    fun label(status: String?, domain: String?): String {
        if (domain != null) {
            // A domain label wins. Without one, the status set and local labels apply.
            KrmEnums.label(domain, status)?.let { return it }
        }
        return label(status)
    }

    /** Couleurs d'un statut connu, sinon gris neutre. */
    fun colors(status: String?): Colors {
        // Ton du registre d'abord, puis repli local (statuts hors registre).
        val tone = KrmEnums.tone("status", status) ?: status?.let { LOCAL_TONES[it] }
        // LOCAL_TONES keys must match status exactly, case included, whereas tone names are
        // trimmed and lowercased. A null status or unknown tone ends up gray.
        return toneColors(tone)
            ?: Colors(KrmTheme.Gray.g100, KrmTheme.Gray.g600)   // neutre (inconnu…)
    }

    // Statuts non couverts par le registre : repli tonal local.
    internal val LOCAL_TONES = mapOf(
        "draft" to "neutral", "inactive" to "neutral", "closed" to "neutral",
        "archived" to "neutral", "not_applicable" to "neutral",
        "sent" to "info", "scheduled" to "info", "in_progress" to "info",
        "en_cours" to "info", "open" to "info", "new" to "info",
        "pending" to "warning", "partial" to "warning", "waiting" to "warning",
        "on_hold" to "warning", "submitted" to "warning", "suspended" to "warning",
        "review" to "warning",
        "paid" to "success", "validated" to "success", "approved" to "success",
        "accepted" to "success", "completed" to "success", "done" to "success",
        "resolved" to "success", "conform" to "success",
        "termine" to "success",
        "active" to "success",
        "cancelled" to "danger", "overdue" to "danger", "rejected" to "danger",
        "declined" to "danger", "non_conform" to "danger", "expired" to "danger",
        "terminated" to "danger",
        "perdu" to "danger",
    )

    /** Paire de base → paire adaptée au mode sombre (inchangée en clair). */
    fun adapt(c: Colors): Colors {
        // Reads Compose state, so calls made during composition recompose when the appearance
        // changes.
        if (!KrmAppearance.isDark()) return c
        // In dark mode, the background becomes the text colour at 28% alpha, and the text moves
        // 55% of the way toward white.
        val a = 0.28f
        return Colors(
            bg = c.fg.copy(alpha = a),
            fg = lerp(c.fg, Color.White, 0.55f),
        )
    }

    fun label(status: String?): String {
        // The registry label takes precedence, so the local labels below apply only to statuses
        // the registry does not label.
        KrmEnums.label("status", status)?.let { return it }
        // An unknown status is shown raw, and a null status gives an empty string.
        return when (status) {
            // Libellés locaux des statuts absents du registre.
            "active" -> "Actif"
            "suspended" -> "Suspendu"
            "expired" -> "Expiré"
            "draft" -> "Brouillon"
            "submitted" -> "Soumis"
            "approved" -> "Approuvé"
            "rejected" -> "Refusé"
            "sent" -> "Envoyé"
            "pending" -> "En attente"
            "overdue" -> "En retard"
            "completed" -> "Terminé"
            "scheduled" -> "Planifié"
            "cancelled" -> "Annulé"
            "in_progress" -> "En cours"
            "validated" -> "Validé"
            "terminated" -> "Résilié"
            "inactive" -> "Inactif"
            "conform" -> "Conforme"
            "non_conform" -> "Non conforme"
            "not_applicable" -> "Sans objet"
            else -> status.orEmpty()
        }
    }
}
