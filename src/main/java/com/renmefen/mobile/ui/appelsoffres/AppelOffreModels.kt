package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.theme.KrmTheme

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Statuts "ouverts" (non terminaux). */
val AO_OPEN_STATUSES = listOf("draft", "analyse", "devis", "soumis")

/** Statuts dans l'ordre : ouverts puis terminaux. */
val AO_STATUS_ORDER = AO_OPEN_STATUSES + listOf("gagne", "perdu")

/** Jours entre aujourd'hui et une date ISO ; null si absente / invalide. Négatif ⇒ dépassée. */
fun joursAvant(iso: String?, today: LocalDate = LocalDate.now()): Long? {
    // Only the first 10 characters are parsed, so a full timestamp counts by its date part. Text
    // that does not parse gives null instead of throwing.
    val d = iso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: return null
    return ChronoUnit.DAYS.between(today, d)
}

/**
 * Libellé d'échéance pour la date limite de remise d'un AO. Ne signale que pour les
 * AO ouverts.
 */
fun echeanceRemise(dateRemise: String?, open: Boolean): String? {
    if (!open) return null
    val j = joursAvant(dateRemise) ?: return null
    return when {
        // j is negative here, so -j shows a positive count. For example, -3 gives "dépassée de 3
        // j".
        j < 0 -> "remise dépassée de ${-j} j"
        j == 0L -> "à remettre aujourd'hui"
        j == 1L -> "à remettre demain"
        else -> "dans $j jours"
    }
}

/** Couleur du libellé d'échéance : rouge si dépassée, orange si ≤ 7 j, gris sinon. */
fun echeanceColor(dateRemise: String?, open: Boolean): Color {
    // A closed AO gets the same grey as a missing date. Only open AOs with a distant date get
    // G500.
    if (!open) return KrmTheme.Gray.g400
    val j = joursAvant(dateRemise) ?: return KrmTheme.Gray.g400
    return when {
        j < 0 -> KrmTheme.danger
        // Negative values are handled in the branch above, so this covers 0 to 7 days, including
        // today and tomorrow.
        j <= 7 -> KrmTheme.warning
        else -> KrmTheme.Gray.g500
    }
}

/** Pastille d'échéance (remise proche/dépassée). Rien si non applicable. */
@Composable
fun AoEcheancePill(dateRemise: String?, open: Boolean, modifier: Modifier = Modifier) {
    // When there is no label, nothing is drawn and the colour is never computed.
    val text = echeanceRemise(dateRemise, open) ?: return
    val tint = echeanceColor(dateRemise, open)
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.13f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        style = KrmTheme.font(11, FontWeight.SemiBold),
        color = tint
    )
}

/** Mapping statut AO → clé de palette. */
fun aoStatusKey(status: String?): String = when (status) {
    "draft" -> "draft"
    "analyse" -> "in_progress"
    "devis" -> "in_progress"
    "soumis" -> "submitted"
    "gagne" -> "completed"
    "perdu" -> "rejected"
    else -> status ?: ""
}

/** Libellé FR du statut AO. Repli local si KrmEnums n'a pas de libellé. */
fun aoStatusLabel(status: String?): String =
    KrmEnums.label("appel_offre_status", status)
        ?: when (status) {
            "draft" -> "Brouillon"
            "analyse" -> "En analyse"
            "devis" -> "Devis"
            "soumis" -> "Soumis"
            "gagne" -> "Gagné"
            "perdu" -> "Perdu"
            // null and "" both show a dash. This is what keeps status non-null in the else branch.
            null, "" -> "—"
            else -> status.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }

/** Taille lisible d'une pièce jointe AO (octets → Ko/Mo). null si taille absente ou nulle. */
fun fmtBytes(bytes: Long?): String? {
    // A size of zero or below is treated as absent.
    if (bytes == null || bytes <= 0) return null
    val kb = bytes / 1024.0
    // Locale.FRANCE puts a comma before the decimals. For example, 2 621 440 bytes is 2560 Ko,
    // shown as "2,5 Mo".
    return if (kb < 1024) "%.0f Ko".format(Locale.FRANCE, kb) else "%.1f Mo".format(Locale.FRANCE, kb / 1024)
}

/** Pièce jointe AO → entrée GedFile. */
fun mediaGedFile(
    id: Long, uuid: String, name: String?, mimeType: String?, size: Long?, isImage: Boolean?,
    inlineUrl: String?, thumbUrl: String?, createdAtIso: String?
) = GedFile(
    id = id, uuid = uuid, filename = name, originalFilename = name, ext = null,
    mimeType = mimeType, kind = null, size = size, sizeHuman = fmtBytes(size), title = null, description = null,
    isImage = isImage ?: (mimeType?.startsWith("image/") == true),
    inlineUrl = inlineUrl, downloadUrl = null, thumbUrl = thumbUrl, uploadedByName = null, folderId = null,
    createdAt = createdAtIso, createdAtIso = createdAtIso, deletedAt = null
)
