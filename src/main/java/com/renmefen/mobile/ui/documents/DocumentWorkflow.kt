package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ─── Canaux d'envoi proposés ─────────────────────────────────────────────────

val DOC_SEND_CHANNELS: List<Pair<String, String>> = listOf(
    "hand_delivery" to "Remise en main propre",
    "phone" to "Téléphone",
    "courrier" to "Courrier",
    "email_manual" to "E-mail (hors KRM)",
    "portal" to "Portail",
    "fax" to "Fax",
    "other" to "Autre",
)

private val dtFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

fun docSendChannelLabel(c: String?): String =
    DOC_SEND_CHANNELS.firstOrNull { it.first == c }?.second
        ?: when (c) {
            "email" -> "E-mail"
            null, "" -> "Envoi"
            else -> c.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }

/** Formate un ISO-8601 (Z, offset ou local) en "dd/MM/yyyy HH:mm" fuseau appareil. */
fun docFmtDateTime(iso: String?): String? {
    if (iso == null) return null
    // A Z or offset timestamp is converted to the device zone. Failing that, a space separator
    // becomes 'T' and take(19) keeps up to the seconds, dropping fractions, parsed as local time.
    return runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(dtFmt) }
        .getOrNull()
        ?: runCatching { LocalDateTime.parse(iso.replace(' ', 'T').take(19)).format(dtFmt) }
            .getOrNull()
        ?: docFmtDate(iso)
}

/** Quantité lisible : entier sans décimale, sinon 2 décimales. */
internal fun fmtQty(v: Double?): String {
    if (v == null) return "0"
    // Whole values print without decimals; others print with two, using a French decimal comma:
    // 3.0 gives "3", 2.5 gives "2,50".
    return if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.FRANCE, "%.2f", v)
}

/**
 * Accepts a comma decimal, so "2,5" gives 2.5. Returns null when the text is not a number.
 */
internal fun parseQty(s: String): Double? = s.replace(',', '.').trim().toDoubleOrNull()

// ─── Atomes de formulaire ───────────────────────────────────────────────────

@Composable
internal fun WfHeader(title: String, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title, modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900,
            style = KrmTheme.font(17, FontWeight.Bold)
        )
        IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "Fermer", Modifier.size(18.dp), tint = KrmTheme.Gray.g500) }
    }
}
