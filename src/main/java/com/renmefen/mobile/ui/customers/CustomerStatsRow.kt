/*
 * Shows two money tiles side by side: the invoiced total including tax and the outstanding
 * balance, both formatted in the customer's currency.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme

/* Ligne de tuiles chiffrées */
@Composable
@Suppress("ComposableNaming")
fun LazyItemScope.`CustomerStatsRow`(stats: CustomerStats, detail: CustomerDetail): Unit {
    // A weight of 1f on each tile splits the row width evenly after the 8 dp gap, and Top
    // alignment lines up tiles of different heights along their top edge.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
       // A null amount is formatted as 0.0 rather than hidden, so the dash appears only if
       // docFmtMoney itself returns null.
       StatTile(
        label = "Facturé TTC", value = docFmtMoney(stats.invoicedTtc ?: 0.0, detail.currency) ?: "—",
        modifier = Modifier.weight(1f)
      )
       // The accent is the warning colour only when outstanding is above zero, e.g. 12.5 gives
       // warning while null, 0.0 or -3.0 give the dark gray.
       StatTile(
        label = "Encours", value = docFmtMoney(stats.outstanding ?: 0.0, detail.currency) ?: "—",
        modifier = Modifier.weight(1f),
        accent = if (((stats.outstanding ?: 0.0) > 0.0)) KrmTheme.warning else KrmTheme.Gray.g900
      )
    }
}
