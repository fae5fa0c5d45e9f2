/*
 * Builds the single display line for a document's platform status with an emission badge. It
 * returns null when there is no record, no non-blank emission label, or neither a status label nor
 * a status code.
 */
package com.renmefen.mobile.ui.documents

/** Ligne « Statut envoyé à la plateforme » avec pastille d'émission. */
object PaStatusBadge {
    data class Line(val text: String, val badge: String, val tone: String, val sub: String)

    fun line(p: DocPaStatus?): Line? {
        if (p == null) return null
        val badge = p.emissionLabel?.trim()?.ifEmpty { null } ?: return null
        val text = p.statusLabel?.trim()?.ifEmpty { null }
            ?: p.statusCode?.let { "Statut $it" }
            ?: return null
        val err = p.emissionError?.trim()?.ifEmpty { null }
        /**
         * The error text is appended to the subtitle only while emission is failed or pending.
         * Other states keep the plain title.
         */
        val errLine = if (err != null && (p.emissionState == "failed" || p.emissionState == "pending")) err else null
        val sub = if (errLine != null) "Statut envoyé à la plateforme — $errLine" else TITLE
        return Line(text, badge, p.emissionTone ?: "gray", sub)
    }

    const val TITLE = "Statut envoyé à la plateforme"
}
