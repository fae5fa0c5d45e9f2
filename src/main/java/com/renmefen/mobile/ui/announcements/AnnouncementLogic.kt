package com.renmefen.mobile.ui.announcements

import com.renmefen.mobile.ui.communication.MailBody
import com.renmefen.mobile.ui.documents.docFmtDateTime
import java.util.Locale

/** Pure, JVM-testable rules for the in-app announcements reader. */
object AnnouncementLogic {

    /** Gate capability. */
    const val CAPABILITY = "hr.announcements"
    const val ACK_LABEL = "J'ai pris connaissance"
    const val EMPTY = "Aucune annonce pour le moment."
    const val ACK_BUTTON_LABEL = "Afficher l'annonce"
    const val ACK_HINT = "Lisez l'annonce jusqu'au bout pour confirmer."

    /** Auteur et date de publication affichés sous le titre. */
    data class Byline(val byline: String, val dateLine: String)

    private val UUID = Regex("[0-9a-fA-F-]{8,40}")

    /** Validates an announcement uuid; throws if it does not look like one. */
    fun safeUuid(raw: String): String {
        // Only checks for 8 to 40 hex digits or dashes; the input is returned unchanged.
        require(UUID.matches(raw)) { "Annonce invalide" }
        return raw
    }

    /** Stable list order: pinned first, keeping server order otherwise; dedupe by uuid. */
    fun ordered(items: List<AnnouncementDto>): List<AnnouncementDto> {
        // Entries with a null or blank uuid are dropped; among duplicate uuids the first one wins.
        val seen = items.filter { !it.uuid.isNullOrBlank() }.distinctBy { it.uuid }
        // partition keeps relative order, so server order survives within each group.
        val (pinned, rest) = seen.partition { it.pinned == true }
        return pinned + rest
    }

    fun isUnread(a: AnnouncementDto): Boolean = a.read != true

    /** Marking read on open is skipped for required-ack announcements. */
    fun autoMarkRead(a: AnnouncementDto, mode: String?): Boolean =
        isUnread(a) && (mode ?: a.receiptMode) != "required"

    /** Acknowledge button is offered when the server allows it and it hasn't been given yet. */
    fun showAcknowledge(a: AnnouncementDto, mode: String?): Boolean {
        val m = mode ?: a.receiptMode
        if (m == null || m == "none") return false
        // The server flag wins; without it, the button shows only while no acknowledgement time
        // exists.
        return a.canAcknowledge ?: (a.acknowledgedAt == null)
    }

    /** A required-acknowledgement announcement the employee still has to act on. */
    fun ackRequired(a: AnnouncementDto, mode: String?): Boolean =
        (mode ?: a.receiptMode) == "required" && a.acknowledgedAt == null

    /** Un accusé est attendu : mode avec reçu et pas encore donné. */
    fun mustAcknowledge(mode: String?, acknowledgedAt: String?): Boolean =
        mode != null && mode != "none" && acknowledgedAt == null

    /** before_read : le contenu reste masqué tant qu'il n'a pas été ouvert ni accusé. */
    fun contentHidden(a: AnnouncementDto, opened: Boolean): Boolean =
        a.receiptMode == "before_read" && a.acknowledgedAt == null && !opened

    fun byline(author: String?, publishedAt: String?): Byline =
        Byline(author?.trim().orEmpty(), docFmtDateTime(publishedAt) ?: "")

    /** ("ack" | "read", libellé) selon l'état de lecture, ou null si non lue. */
    fun readState(readAt: String?, acknowledgedAt: String?, mode: String?): Pair<String, String>? = when {
        acknowledgedAt != null -> "ack" to "Accusé le ${docFmtDateTime(acknowledgedAt) ?: acknowledgedAt}"
        readAt != null && mode != "none" -> "read" to "Lue le ${docFmtDateTime(readAt) ?: readAt}"
        else -> null
    }

    /** Nombre de pièces jointes marquées « À lire ». */
    fun requiredAttachmentsTotal(a: AnnouncementDto): Int = a.attachments.orEmpty().count { it.mustRead == true }

    fun attachmentsAllOpened(a: AnnouncementDto, scrolled: Boolean): Boolean =
        scrolled || requiredAttachmentsTotal(a) == 0

    /** L'accusé suit l'ouverture du contenu (before_read). */
    fun ackNeedsContentOpened(a: AnnouncementDto): Boolean = a.receiptMode == "before_read"

    fun canConfirm(requiredAttachments: Int, scrolled: Boolean, needsOpen: Boolean, acking: Boolean): Boolean =
        !acking && (requiredAttachments == 0 || scrolled) && (!needsOpen || scrolled)

    /** Résumé IA suivi de sa source, ou null sans résumé. */
    fun summaryWithSource(summary: String?, source: String?): String? =
        summary?.takeIf { it.isNotBlank() }?.let { if (source.isNullOrBlank()) it else "$it\n\nSource : $source" }

    /** Prefer HTML, fall back to plain text, then the excerpt. */
    fun body(a: AnnouncementDto): MailBody = MailBody(
        html = a.bodyHtml?.takeIf { it.isNotBlank() },
        text = a.bodyText?.takeIf { it.isNotBlank() } ?: a.excerpt,
    )

    /** Patch one item in the list (after mark-read / acknowledge). */
    fun merge(items: List<AnnouncementDto>, updated: AnnouncementDto): List<AnnouncementDto> =
        items.map {
            // Only receipt fields come from the update; title, body and pinned stay as listed.
            if (it.uuid == updated.uuid) it.copy(
                read = updated.read,
                readAt = updated.readAt,
                acknowledgedAt = updated.acknowledgedAt,
                canAcknowledge = updated.canAcknowledge,
            ) else it
        }

    /** Human size for the attachment row. */
    fun sizeLabel(bytes: Long?): String? {
        val b = bytes ?: return null
        // Zero or negative sizes get no label.
        if (b <= 0) return null
        return when {
            b >= 1024 * 1024 -> {
                val mo = b / (1024.0 * 1024.0)
                // Locale.FRANCE gives a comma decimal: 1572864 bytes -> "1,5 Mo".
                String.format(Locale.FRANCE, "%.1f Mo", mo)
            }
            // Integer division truncates: 1536 bytes -> "1 Ko".
            b >= 1024 -> "${b / 1024} Ko"
            else -> "$b o"
        }
    }

    /** Count badge under the title — non-read count, else total, else "Aucune annonce". */
    fun subtitle(unread: Int, total: Int?): String = when {
        unread > 0 -> "$unread non lue${if (unread > 1) "s" else ""}"
        total != null && total > 0 -> "$total annonce${if (total > 1) "s" else ""}"
        else -> "Aucune annonce"
    }
}
