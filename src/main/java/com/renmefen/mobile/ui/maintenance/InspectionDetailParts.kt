package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.ScreenChrome
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/** Actions fournies par l'hôte de l'écran. */
@Composable
internal fun RowScope.ScreenChromeActions(chrome: ScreenChrome) = chrome.actions(this)

/** Chargement, erreur avec « Réessayer », sinon le contenu. */
@Composable
internal fun LoadableBody(loading: Boolean, error: String?, onRetry: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    when {
        loading -> KrmLoading()
        error != null -> KrmErrorState(error) { onRetry() }
        else -> Column(content = content)
    }
}

/** Chiffre et libellé d'une case de statistiques. */
@Composable
internal fun Stat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, style = KrmTheme.font(18, FontWeight.Bold))
        Text(label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
    }
}

/** En-tête du passage : numéro, date, contrat, compteurs et actions (replanifier, facturer, signer). */
@Composable
internal fun InspectionHeaderCard(
    detail: InspectionDetailDto,
    invoicing: Boolean,
    onReschedule: () -> Unit,
    onInvoice: () -> Unit,
    onSendForSignature: () -> Unit,
    onSignOnSite: () -> Unit,
) {
    val store = LocalAuthStore.current
    val locked = detail.locked == true || detail.isSigned == true
    KrmCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text((detail.passageNumber?.let { "Passage $it · " } ?: "Passage du ") + (fmtDate(detail.scheduledDate) ?: "—"),
                    color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
                listOfNotNull(detail.contract?.name ?: detail.contract?.reference, detail.customer?.name).joinToString(" · ").ifBlank { null }
                    ?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
            }
            KrmBadge(detail.status, scheduleStatusLabel(detail.status), domain = "inspection_schedule_status")
        }
        detail.stats?.let { s ->
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Stat("Conformes", (s.conform ?: 0).toString(), KrmTheme.success, Modifier.weight(1f))
                Stat("Non conf.", (s.nonConform ?: 0).toString(), KrmTheme.danger, Modifier.weight(1f))
                Stat("Sans objet", (s.notApplicable ?: 0).toString(), KrmTheme.Gray.g500, Modifier.weight(1f))
                Stat("À faire", (s.pending ?: 0).toString(), KrmTheme.warning, Modifier.weight(1f))
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!locked && MaintRights.reschedule(store, detail.can)) KrmSecondaryButton("Replanifier", compact = true, onClick = onReschedule)
            KrmSecondaryButton(if (invoicing) "Facturation…" else "Facturer", enabled = !invoicing, compact = true, onClick = onInvoice)
        }
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        PassageSignatureCard(detail, queued = false, canWrite = true, onSignOnSite = onSignOnSite, onSendRemote = onSendForSignature)
    }
}

/** Bandeau : l'écriture est refusée sur ce passage. */
@Composable
internal fun WriteBlockedBanner(modifier: Modifier = Modifier) {
    KrmErrorBanner("Votre compte ne permet pas de modifier ce passage.", modifier)
}

/** Bandeau : un envoi attend le retour du réseau. */
@Composable
internal fun WaitingSyncBanner(title: String, detail: String, modifier: Modifier = Modifier) {
    KrmCard(modifier.fillMaxWidth(), containerColor = KrmTheme.Gray.g50) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.CloudUpload, null, tint = KrmTheme.warning)
            Column {
                Text(title, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
                Text(detail, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
        }
    }
}

/** Détail d'un point contrôlé : statut, valeur relevée, observations et mesures correctives. */
@Composable
internal fun InspectionElementDetail(result: InspectionResultDto, onBack: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            Text(" Retour à la liste")
        }
        KrmCard(Modifier.fillMaxWidth()) {
            Text(result.title, color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
            result.element?.name?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
            Text(STATUS_OPTIONS.toMap()[result.status] ?: result.status ?: "À renseigner", color = if (result.status == "non_conform") KrmTheme.danger else KrmTheme.Gray.g700,
                style = KrmTheme.font(14, FontWeight.SemiBold))
            val value = result.numericValue ?: result.textValue ?: result.yesNoValue?.let { if (it) "Oui" else "Non" } ?: result.ratingValue?.let { "$it / 5" }
            value?.let { Text("Valeur : $it", color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont) }
            result.observations?.takeIf { it.isNotBlank() }?.let { Text("Observations : $it", color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont) }
            result.correctiveActions?.takeIf { it.isNotBlank() }?.let { Text("Mesures correctives : $it", color = KrmTheme.Gray.g800, style = KrmTheme.bodyFont) }
            fmtDateTime(result.inspectedAtIso ?: result.inspectedAt)?.let { Text("Contrôlé le $it", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
    }
}

/** Choix d'une nouvelle date puis replanification du passage ; [onConfirm] reçoit la date (AAAA-MM-JJ). */
@Composable
internal fun RescheduleDialog(repo: MaintenanceRepository?, scheduleUuid: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    if (error.value.isNotEmpty()) KrmErrorBanner(error.value, Modifier.padding(horizontal = 16.dp))
    KrmDatePickerDialog(null, onDismiss) { date ->
        val r = repo ?: return@KrmDatePickerDialog
        if (date == null) return@KrmDatePickerDialog
        scope.launch { rescheduleScheduleItem(r, scheduleUuid, date, onConfirm, store, error) }
    }
}
