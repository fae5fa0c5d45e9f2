/*
 * Composables for the rows of the finance lazy list: one-line error, loading and empty rows, plus
 * cards for the invoice result, billing figures, work situations, schedules, the subcontract
 * header and amendments. The cards read the data passed to them and write only to screen-owned
 * state (lastInvoice, addingSchedule, confirmDeleteAmendment) or navigate to documents/<uuid>.
 * Accepting an amendment is the only write started in this file, and it goes through act, which
 * reloads all blocks. Deletion only sets the confirmation state that the dialogs layer reads.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

// ── Lignes de la liste finance (AffaireFinanceContent) ──────────────────────

@Composable internal fun LazyItemScope.ErrorItem(text: String) = KrmErrorBanner(text)
@Composable internal fun LazyItemScope.BannerItem(text: String) = InfoBanner(text)
/**
 * This loader carries a saving caption while a write runs. NoSchedulesItem and NoAmendmentsItem
 * use the same loader without a caption.
 */
@Composable internal fun LazyItemScope.BusyItem() = KrmLoading(Modifier.fillMaxWidth(), "Enregistrement…")
@Composable internal fun LazyItemScope.ScheduleErrorItem(text: String) = KrmErrorBanner(text)
@Composable internal fun LazyItemScope.AmendmentErrorItem(text: String) = KrmErrorBanner(text)
@Composable internal fun LazyItemScope.NoSchedulesItem() = KrmLoading(Modifier.fillMaxWidth())
@Composable internal fun LazyItemScope.NoAmendmentsItem() = KrmLoading(Modifier.fillMaxWidth())
/**
 * The empty rows show muted text instead of a loader.
 */
@Composable internal fun LazyItemScope.EmptySchedulesItem() = MutedText("Aucune échéance.")
@Composable internal fun LazyItemScope.EmptyAmendmentsItem() = MutedText("Aucun avenant.")
@Composable internal fun LazyItemScope.NoSubcontractsItem() = MutedText("Aucune sous-traitance.")
@Composable internal fun LazyItemScope.BillingHeaderItem() = KrmSectionLabel("Facturation")
@Composable internal fun LazyItemScope.FooterItem() = Spacer(Modifier.height(24.dp))

/**
 * Gray caption text shared by the empty rows and by the secondary lines of the cards.
 */
@Composable
private fun MutedText(text: String) = Text(text, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)

/** Facture créée : lien vers le document si le module est visible. */
@Composable
internal fun LazyItemScope.InvoiceResultItem(docsVisible: Boolean, nav: NavController, invoiceUuid: String, lastInvoice: MutableState<AInvoiceResult?>) {
    KrmCard {
        // When lastInvoice is null the number becomes an empty string, so the message still
        // renders.
        Text("Facture ${lastInvoice.value?.invoiceNumber ?: ""} créée.", color = KrmTheme.success, style = KrmTheme.font(14, FontWeight.Medium))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // invoiceUuid is passed in separately from lastInvoice. The link is shown only when
            // docsVisible is true.
            if (docsVisible) ActionLink("Ouvrir la facture") { nav.navigate("documents/$invoiceUuid") }
            // Clearing lastInvoice is the only effect of Fermer.
            ActionLink("Fermer", KrmTheme.Gray.g600) { lastInvoice.value = null }
        }
    }
}

/** Cadre de facturation : marché, facturé, reste, retenue, avenants. */
@Composable
internal fun LazyItemScope.BillingItem(b: ABilling) {
    KrmCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each of the three stats has weight 1f, so they split the row width equally.
            Stat("Marché", money(b.marcheAmount), KrmTheme.Gray.g900, Modifier.weight(1f))
            Stat("Facturé", money(b.billed), KrmTheme.success, Modifier.weight(1f))
            Stat("Reste", money(b.remaining), KrmTheme.Gray.g700, Modifier.weight(1f))
        }
        // Shown only when retentionHeld is not null. With a rate of 5.0 the line reads "Retenue de
        // garantie 5.0 % : " followed by the amount. Without a rate it reads "Retenue de garantie
        // : ". The release date is appended only if it is present.
        b.retentionHeld?.let {
            MutedText("Retenue de garantie ${b.retentionRate?.let { r -> "$r % " } ?: ""}: ${money(it)}" +
                (b.retentionReleasedAt?.let { d -> " · libérée le $d" } ?: ""))
        }
        // The amendments total line appears only when the value is not null.
        b.amendmentsTotal?.let { MutedText("Avenants : ${money(it)}") }
    }
}

/** Situations de travaux ; une situation s'ouvre comme document. */
@Composable
internal fun LazyItemScope.SituationsItem(situations: List<ABillingSituation>, docsVisible: Boolean, nav: NavController) {
    // The card has zero padding so that each row supplies its own padding. A divider goes before
    // every row except the first.
    KrmCard(padding = 0.dp) {
        situations.forEachIndexed { i, s ->
            if (i > 0) KrmDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The title joins the non-null number and label. A null number with label "Lot
                    // 2" gives "Lot 2". If both are null or blank the result is blank, and ifBlank
                    // turns it into "Situation".
                    Text(listOfNotNull(s.number, s.label).joinToString(" · ").ifBlank { "Situation" }, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
                    // "finale" is added only when isFinal is exactly true, so a null isFinal
                    // counts as not final. All three parts may be absent, which leaves an empty
                    // line.
                    MutedText(listOfNotNull(s.date, s.status, "finale".takeIf { s.isFinal == true }).joinToString(" · "))
                }
                Text(money(s.totalHt), color = KrmTheme.Gray.g900, style = KrmTheme.font(13, FontWeight.Medium))
                // Copying the nullable uuid into a local val lets the null check smart-cast it for
                // the navigate lambda.
                val u = s.uuid
                if (docsVisible && u != null) TextButton(onClick = { nav.navigate("documents/$u") }) { Text("Ouvrir") }
            }
        }
    }
}

/** En-tête de l'échéancier avec l'ajout. */
@Composable
internal fun LazyItemScope.ScheduleAddItem(scheduleAdd: Boolean, schedules: MutableState<List<Schedule>?>, addingSchedule: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count appears only after schedules has loaded. While the list is null the label has
        // no trailing text.
        KrmSectionLabel("Échéancier", Modifier.weight(1f), schedules.value?.let { "${it.size} échéance(s)" })
        if (scheduleAdd) TextButton(onClick = { addingSchedule.value = true }) { Text("+") }
    }
}

/** Échéances : facturer, marquer payée, supprimer (confirmations tenues par l'écran). */
@Composable
internal fun LazyItemScope.SchedulesItem(
    sch: List<Schedule>, billingOn: Boolean, canInvoice: Boolean, schedulesWrite: Boolean, docsVisible: Boolean,
    nav: NavController, confirmInvoice: MutableState<Schedule?>, confirmPaid: MutableState<Schedule?>,
    confirmDeleteSchedule: MutableState<Schedule?>,
) {
    KrmCard(padding = 0.dp) {
        // List rendering is delegated. The confirm states are passed down so taps only open the
        // screen's dialogs.
        AffaireScheduleListContent(sch, billingOn, canInvoice, schedulesWrite, docsVisible, nav, confirmInvoice, confirmPaid, confirmDeleteSchedule)
    }
}

/** En-tête de la sous-traitance : total et coût. */
@Composable
internal fun LazyItemScope.SubcontractsHeaderItem(s: ASubcontracts, list: List<ASubcontract>) =
    KrmSectionLabel("Sous-traitance", trailing = s.totals?.amount?.let { "${money(it)} HT" } ?: "${list.size}")

/** Avenants ; la suppression passe par la confirmation de l'écran. */
@Composable
internal fun LazyItemScope.AmendmentsItem(
    am: List<Amendment>, canWrite: Boolean, repo: AffaireFieldRepository, scope: CoroutineScope, uuid: String,
    store: AuthStore, billingOn: Boolean, subsOn: Boolean, busy: MutableState<Boolean>, error: MutableState<String?>,
    banner: MutableState<String?>, schedules: MutableState<List<Schedule>?>, schedulesCan: MutableState<Map<String, Boolean>>,
    schedulesError: MutableState<String?>, amendments: MutableState<Amendments?>, amendmentsError: MutableState<String?>,
    billing: MutableState<ABilling?>, subcontracts: MutableState<ASubcontracts?>, confirmDeleteAmendment: MutableState<Amendment?>,
) {
    // Uses the same zero-padding card and divider layout as the situations card.
    KrmCard(padding = 0.dp) {
        am.forEachIndexed { i, a ->
            if (i > 0) KrmDivider()
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A number of 3 with label "Reprise" gives "n° 3 · Reprise". With neither
                    // present the title falls back to "Avenant".
                    Text(listOfNotNull(a.number?.let { "n° $it" }, a.label).joinToString(" · ").ifBlank { "Avenant" }, Modifier.weight(1f),
                        color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium))
                    Text(money(a.amountHt), color = KrmTheme.Gray.g900, style = KrmTheme.font(13, FontWeight.Medium))
                }
                // statusLabel is preferred over the raw status, and the linked document number is
                // appended when present.
                MutedText(listOfNotNull(a.date, a.statusLabel ?: a.status, a.document?.number).joinToString(" · "))
                // The description is shown only when it is not blank.
                a.description?.takeIf { it.isNotBlank() }?.let { MutedText(it) }
                if (canWrite) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Compares the raw status, not statusLabel, so the action disappears once
                        // the server reports accepted.
                        if (a.status != "accepted") ActionLink("Accepter", KrmTheme.success) {
                            // Accepting runs immediately through act, with no confirmation, unlike
                            // deletion. The whole amendment is passed to setAmendmentStatus.
                            act(repo, scope, busy, store, error, banner, uuid, billingOn, subsOn, schedules, schedulesCan,
                                schedulesError, amendments, amendmentsError, billing, subcontracts, "Avenant accepté.") {
                                setAmendmentStatus(uuid, a, "accepted")
                            }
                        }
                        // Only opens the confirmation; the delete itself runs in
                        // AffaireFinanceDialogs.
                        ActionLink("Supprimer", KrmTheme.danger) { confirmDeleteAmendment.value = a }
                    }
                }
            }
        }
    }
}
