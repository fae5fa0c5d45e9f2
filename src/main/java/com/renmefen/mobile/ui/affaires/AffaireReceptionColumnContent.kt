/*
 * Renders the body of one reception card inside the caller's column. It shows a header with type,
 * date, status badge, attendees, notes and reserve counts, then one row per reserve, then an
 * action rail. The function holds no state of its own: each action either writes into one of the
 * MutableState holders passed in, which the caller reads to open dialogs or a file viewer, or runs
 * a repository call through act with a success message. While busy is true, lifting and deleting
 * reserves are disabled.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme

/** Corps d'une carte de réception : en-tête, rangées de réserves puis rail d'actions. */
@Composable
internal fun ColumnScope.AffaireReceptionColumnContent(
    rec: Reception,
    canAddReserve: Boolean,
    canSign: Boolean,
    canDelete: Boolean,
    canLift: Boolean,
    gedRepo: GedRepository,
    canDeleteReserve: Boolean,
    uuid: String,
    busy: MutableState<Boolean>,
    viewing: MutableState<GedFile?>,
    confirmDeleteReserve: MutableState<Pair<Reception, Reserve>?>,
    lifting: MutableState<Pair<Reception, Reserve>?>,
    reserveFor: MutableState<Reception?>,
    confirmSign: MutableState<Reception?>,
    confirmDeleteReception: MutableState<Reception?>,
    act: (String, suspend AffaireFieldRepository.() -> Unit) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The type label falls back to the raw type, and a null formatted date is dropped, so
            // the separator only appears between two present parts.
            Text(
                listOfNotNull(rec.typeLabel ?: rec.type, docFmtDate(rec.receptionDate)).joinToString(" \u00b7 "),
                Modifier.weight(1f),
                color = KrmTheme.Gray.g900,
                style = KrmTheme.font(15, FontWeight.SemiBold),
            )
            // Any status other than "signed" or "reserves_pending", including null, shows the
            // draft tone.
            val tone = when (rec.status) {
                "signed" -> "completed"
                "reserves_pending" -> "pending"
                else -> "draft"
            }
            KrmBadge(tone, rec.statusLabel ?: rec.status)
        }
        // Blank attendees or notes are skipped rather than shown as empty lines.
        rec.attendees?.takeIf { it.isNotBlank() }?.let {
            Text("Pr\u00e9sents : $it", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
        }
        rec.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
        }
        // Missing counts display as zero, so null open and a total of 3 gives "0 ouverte(s) sur
        // 3".
        val open = rec.openReserves ?: 0
        val total = rec.totalReserves ?: 0
        // With no lift date the suffix is empty and nothing follows the total.
        val lifted = rec.reservesLiftedAt?.let { " \u00b7 lev\u00e9es le $it" } ?: ""
        Text(
            "R\u00e9serves : $open ouverte(s) sur $total$lifted",
            color = if ((rec.openReserves ?: 0) > 0) KrmTheme.warning else KrmTheme.success,
            style = KrmTheme.font(12, FontWeight.Medium),
        )
    }

    (rec.reserves ?: emptyList()).forEach { reserve ->
        KrmDivider(Modifier, 14.dp)
        // Lifting and deleting only set state for a confirmation dialog, while the last callback
        // reopens the reserve directly by calling liftReserve with false and null through act.
        ReserveRow(
            reserve,
            canLift && !busy.value,
            gedRepo,
            { viewing.value = it },
            if (canDeleteReserve && !busy.value) {
                { confirmDeleteReserve.value = rec to reserve }
            } else {
                null
            },
            { lifting.value = rec to reserve },
            {
                act("R\u00e9serve rouverte.") { liftReserve(uuid, rec.id, reserve.id, false, null) }
            },
        )
    }

    // Because && binds tighter than ||, this is the union of the three link conditions below, so
    // the divider never sits above an empty rail.
    if (canAddReserve || canSign && rec.status != "signed" || canDelete) {
        KrmDivider()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            if (canAddReserve) {
                ActionLink("Ajouter une r\u00e9serve") { reserveFor.value = rec }
            }
            if (canSign && rec.status != "signed") {
                ActionLink("Signer le PV", KrmTheme.success) { confirmSign.value = rec }
            }
            if (canDelete) {
                ActionLink("Supprimer", KrmTheme.danger) { confirmDeleteReception.value = rec }
            }
        }
    }
}
