/*
 * Turns an HrDocumentItem into the strings, icon and download path shown on the HR documents
 * screen, keeping no state between calls. Dates are read from their first ten characters as ISO
 * dates, and a missing or unparseable date counts as absent. validity and isExpired take today as
 * a parameter, so the reference date can be fixed.
 */
package com.renmefen.mobile.ui.hrdocs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.ui.graphics.vector.ImageVector
import com.renmefen.mobile.ui.documents.docFmtDate
import java.time.LocalDate
import java.util.Locale

/**
 * [HrDocumentsLogic] — helpers purs de l'écran « Mes documents RH ».
 */
object HrDocumentsLogic {
    const val CAPABILITY = "hr.documents.mine"

    /** Ouvrable : disponible côté serveur et téléchargeable. */
    fun canOpen(d: HrDocumentItem): Boolean =
        d.available != false && (d.id ?: 0L) > 0

    /** Chemin d'API de téléchargement. */
    fun downloadPath(d: HrDocumentItem): String? {
        // A null or non-positive id gives no path. This is the same id rule canOpen uses, but this
        // check ignores available.
        val id = d.id
        return if (id != null && id > 0) "/api/v1/mobile/hr/documents/$id/download" else null
    }

    /**
     * Falls back from name to typeLabel to "Document", skipping blank values; for example, name "
     * " with typeLabel "Contrat" gives "Contrat".
     */
    fun title(d: HrDocumentItem): String =
        d.name?.takeIf { it.isNotBlank() }
            ?: d.typeLabel?.takeIf { it.isNotBlank() }
            ?: "Document"

    /** Ligne de validité (formatée FR), ou null. */
    fun validity(d: HrDocumentItem, today: LocalDate = LocalDate.now()): String? {
        fun parse(s: String?): LocalDate? {
            // Keeps only the leading yyyy-MM-dd part, so a value with a time after the date still
            // parses.
            val head = s?.take(10) ?: return null
            return try {
                LocalDate.parse(head)
            } catch (e: Throwable) {
                null
            }
        }
        val until = parse(d.validUntil)
        // validUntil takes priority; validFrom is shown only when validUntil is missing or
        // unparseable. A validUntil equal to today is not before today, so it still reads as
        // valid.
        return when {
            until != null && until.isBefore(today) -> "Expiré le ${docFmtDate(d.validUntil)}"
            until != null -> "Valide jusqu'au ${docFmtDate(d.validUntil)}"
            parse(d.validFrom) != null -> "Depuis le ${docFmtDate(d.validFrom)}"
            else -> null
        }
    }

    /** Expiré : date de fin de validité antérieure à aujourd'hui. */
    fun isExpired(d: HrDocumentItem, today: LocalDate = LocalDate.now()): Boolean {
        // A missing or unparseable validUntil means the document is not expired.
        val until = d.validUntil?.take(10)?.let {
            try {
                LocalDate.parse(it)
            } catch (e: Throwable) {
                null
            }
        } ?: return false
        return until.isBefore(today)
    }

    /** Taille lisible, ou null si inconnue / nulle. */
    fun sizeLabel(bytes: Long?): String? {
        // Null, zero and negative sizes all give null, so meta leaves the size out.
        val b = bytes?.takeIf { it > 0 } ?: return null
        return when {
            // 1_048_576 is 1024 × 1024; for example, 1_572_864 bytes gives "1,5 Mo" with the
            // French decimal comma.
            b >= 1_048_576 -> String.format(Locale.FRANCE, "%.1f Mo", b / 1_048_576.0)
            // Integer division truncates, so 2_500 bytes gives "2 Ko".
            b >= 1024 -> "${b / 1024} Ko"
            else -> "$b o"
        }
    }

    /** Sous-ligne méta : date d'ajout · taille. */
    fun meta(d: HrDocumentItem): String =
        listOfNotNull(
            d.date?.let { "Ajouté le ${docFmtDate(it)}" },
            sizeLabel(d.size),
        ).joinToString(" · ")

    /** Pictogramme selon le MIME. */
    fun icon(d: HrDocumentItem): ImageVector =
        when {
            // Any image subtype matches here; a null or other MIME type gets the generic icon.
            d.mime?.startsWith("image/") == true -> Icons.Filled.Image
            d.mime == "application/pdf" -> Icons.Filled.PictureAsPdf
            else -> Icons.Filled.Description
        }

    fun subtitle(total: Int?): String {
        // A null, zero or negative total reads "Aucun document", while 1 gives "1 document" and 3
        // gives "3 documents".
        if (total == null || total <= 0) return "Aucun document"
        val s = if (total > 1) "s" else ""
        return "$total document$s"
    }
}
