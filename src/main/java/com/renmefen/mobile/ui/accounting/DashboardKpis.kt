/*
 * Renders the accounting dashboard's summary figures as a column of rows, each holding two
 * equal-width tiles that are sized with weight(1f). Amounts come from kpis and are formatted with
 * eur. The fiscal-year caption and the draft counter come from data.value instead. Because
 * data.value is read during composition, a change to that state re-runs this block. In the closing
 * caption, each null counter is left out and the draft count is shown only when it is above zero.
 * If every counter is missing, the Text is still emitted with an empty string.
 */
package com.renmefen.mobile.ui.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

import java.util.Locale

/**
 * Indicateurs de synthèse tirés de [AcctKpis] : CA, charges, marge, créances, dettes,
 * trésorerie et TVA à reverser, suivis d'une ligne de compteurs (devis, factures, brouillons).
 */
@Composable
internal fun LazyItemScope.DashboardKpis(kpis: AcctKpis, data: MutableState<AcctDashboard?>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The caption appears only when the dashboard state, its fiscal year and that year's label
        // are all non-null.
        data.value?.fiscalYear?.label
            ?.let { Text("Exercice $it", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val caMois = kpis.caMois
            // The trend is the percent change against the previous month. It is null when either
            // month is missing or the previous month is not above zero, which avoids dividing by
            // zero. For example, caMois 1200 and caMoisPrec 1000 give 200 / 1000 * 100 = 20.0,
            // shown as "+20 % vs mois précédent".
            val caTrend = if (caMois != null) {
                kpis.caMoisPrec?.takeIf { it > 0 }?.let { prev ->
                    (caMois - prev) / prev * 100.0
                }
            } else {
                null
            }
            Tile(
                modifier = Modifier.weight(1f),
                label = "CA du mois",
                value = eur(kpis.caMois),
                sub = caTrend?.let { String.format(Locale.FRANCE, "%+.0f %% vs mois précédent", it) },
            )
            Tile(modifier = Modifier.weight(1f), label = "CA de l'année", value = eur(kpis.caYtd), sub = "année civile")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The yearly charges appear as a subtitle only when chargesYtd is non-null.
            Tile(
                modifier = Modifier.weight(1f),
                label = "Charges du mois",
                value = eur(kpis.chargesMois),
                sub = kpis.chargesYtd?.let { "année ${eur(it)}" },
            )
            // A null margin counts as 0 for the accent, so only a strictly negative margin
            // switches the tile to the danger colour.
            Tile(
                modifier = Modifier.weight(1f),
                label = "Marge brute",
                value = eur(kpis.margeValeur),
                sub = kpis.margePct?.let { String.format(Locale.FRANCE, "%.1f %%", it) },
                accent = if ((kpis.margeValeur ?: 0.0) < 0) KrmTheme.danger else KrmTheme.success,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The overdue subtitle and the warning accent both require creancesRetard to be
            // strictly positive, so a null or zero value leaves the tile neutral.
            Tile(
                modifier = Modifier.weight(1f),
                label = "Créances clients",
                value = eur(kpis.creances),
                sub = kpis.creancesRetard?.takeIf { it > 0 }?.let { "dont ${eur(it)} en retard" },
                accent = if ((kpis.creancesRetard ?: 0.0) > 0) KrmTheme.warning else KrmTheme.Gray.g900,
            )
            Tile(modifier = Modifier.weight(1f), label = "Dettes fournisseurs", value = eur(kpis.dettes))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null treasury is treated as 0 and keeps the neutral colour; only a negative
            // balance is shown in the danger colour.
            Tile(
                modifier = Modifier.weight(1f),
                label = "Trésorerie",
                value = eur(kpis.tresorerie),
                accent = if ((kpis.tresorerie ?: 0.0) < 0) KrmTheme.danger else KrmTheme.Gray.g900,
            )
            Tile(modifier = Modifier.weight(1f), label = "TVA à reverser", value = eur(kpis.tvaAReverser))
        }

        // Compteurs disponibles, séparés par un point médian.
        listOfNotNull(
            kpis.nbDevis?.let { "$it devis en cours" },
            kpis.nbImpayees?.let { "$it facture(s) impayée(s)" },
            kpis.nbFacturesMois?.let { "$it facture(s) ce mois" },
            data.value?.counts?.draft?.takeIf { it > 0 }?.let { "$it écriture(s) en brouillon" },
        ).joinToString(" · ")
            .let { Text(it, color = KrmTheme.Gray.g600, style = KrmTheme.captionFont) }
    }
}
