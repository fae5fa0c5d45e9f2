package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/** Bandeau d'erreur d'une liste de l'affaire. */
@Composable
internal fun ErrorBanner(message: String) = KrmErrorBanner(message)

/** Bandeau de confirmation après une action. */
@Composable
internal fun BannerMessage(message: String) = InfoBanner(message)

/** Indicateur d'action en cours. */
@Composable
internal fun BusyRow() = KrmLoading(Modifier.fillMaxWidth(), "Enregistrement…")

/** Chargement initial. */
@Composable
internal fun LoadingRow() = KrmLoading(Modifier.fillMaxWidth())

/** Aucune réception ; invite à créer un PV si c'est permis. */
@Composable
internal fun EmptyReceptionsRow(canCreate: Boolean) = KrmEmptyState(
    "📋", "Aucune réception", if (canCreate) "Créez un PV avec « Nouveau PV »." else null,
)

/** Marge de fin de liste. */
@Composable
internal fun FooterRow() = Column(Modifier.padding(bottom = 24.dp)) {}

/** Carte d'une réception : ses réserves et ses actions passent par [runReceptionAction]. */
@Composable
internal fun ReceptionRow(
    reception: Reception, canAddReserve: Boolean, canSign: Boolean, canDelete: Boolean, canLift: Boolean,
    gedRepo: GedRepository, canDeleteReserve: Boolean, repo: AffaireFieldRepository, scope: CoroutineScope,
    uuid: String, store: AuthStore, busy: MutableState<Boolean>, viewing: MutableState<GedFile?>,
    confirmDeleteReserve: MutableState<Pair<Reception, Reserve>?>, lifting: MutableState<Pair<Reception, Reserve>?>,
    error: MutableState<String?>, banner: MutableState<String?>, list: MutableState<List<Reception>?>,
    listCan: MutableState<Map<String, Boolean>>, loading: MutableState<Boolean>, reserveFor: MutableState<Reception?>,
    confirmSign: MutableState<Reception?>, confirmDeleteReception: MutableState<Reception?>,
) {
    KrmCard(padding = 0.dp) {
        AffaireReceptionColumnContent(
            reception, canAddReserve, canSign, canDelete, canLift, gedRepo, canDeleteReserve, uuid, busy, viewing,
            confirmDeleteReserve, lifting, reserveFor, confirmSign, confirmDeleteReception,
        ) { done, block ->
            runReceptionAction(scope, repo, uuid, store, busy, error, banner, list, listCan, loading, done) { it.block() }
        }
    }
}

/** Ligne d'une réserve : photo, libellé, gravité, échéance, levée ; actions lever / rouvrir / supprimer. */
@Composable
internal fun ReserveRow(
    reserve: Reserve, canLift: Boolean, gedRepo: GedRepository, onView: (GedFile) -> Unit,
    onDelete: (() -> Unit)?, onLift: () -> Unit, onReopen: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        reserve.photo?.toGedFile()?.let { f ->
            GedThumb(f, gedRepo, Modifier.size(44.dp).clickable { onView(f) })
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(reserve.label ?: "Réserve", color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
            reserve.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
            val meta = listOfNotNull(
                reserve.severityLabel ?: reserve.severity,
                reserve.dueDate?.let { "échéance $it" },
                reserve.assignee,
            ).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Text(meta, color = if (reserve.isOverdue == true) KrmTheme.danger else KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            if (reserve.isLifted == true) {
                Text(
                    listOfNotNull("Levée", reserve.liftedAt?.let { "le $it" }, reserve.liftNote).joinToString(" · "),
                    color = KrmTheme.success, style = KrmTheme.captionFont,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                if (canLift) {
                    if (reserve.isLifted == true) ActionLink("Rouvrir", onClick = onReopen)
                    else ActionLink("Lever", KrmTheme.success, onLift)
                }
                onDelete?.let { ActionLink("Supprimer", KrmTheme.danger, it) }
            }
        }
    }
}
