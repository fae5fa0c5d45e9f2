/*
 * Renders a lazy-list card row that summarises an affaire's pricing figures and opens its
 * chiffrage screen when tapped. It only reads the nullable figures under detail.stats. When a
 * positive sell amount exists, the subtitle joins the available figures; otherwise it shows a
 * fixed hint text.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.fmtHours

/** Hub du chiffrage de l'affaire : ouvre l'écran de chiffrage au clic. */
@Composable
internal fun LazyItemScope.AffaireChiffrageItem(
    nav: NavController, uuid: String, primary: Color, detail: AffaireDetail,
) {
    // Card padding is 0 because the inner Row applies its own 14dp padding; the route embeds the
    // affaire uuid as given.
    KrmCard(padding = 0.dp, onClick = { nav.navigate("affaires/$uuid/chiffrage") }) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.TableChart, null, tint = primary, modifier = Modifier.size(24.dp))
            // The weight of 1 makes the text column take the leftover width, keeping the chevron
            // pinned to the right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("Chiffrage", color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(15, FontWeight.SemiBold))
                // A null at any level of stats, sheet or sell leaves sell null, which selects the
                // fallback text.
                val sell = detail.stats?.sheet?.sell
                // The subtitle shows figures only when sell is positive. Zero or null invoiced and
                // planned values become null and listOfNotNull drops them, so sell 1200, invoiced
                // 0 and planned 35 give just two " · "-joined parts.
                Text(
                    if (sell != null && sell > 0) listOfNotNull(
                        "Chiffré ${docFmtMoney(sell, "EUR")}",
                        detail.stats?.invoiced?.total?.takeIf { it > 0 }
                            ?.let { "facturé ${docFmtMoney(it, "EUR")}" },
                        detail.stats?.hours?.planned?.takeIf { it > 0 }
                            ?.let { "${fmtHours(it)} prévues" },
                    ).joinToString(" · ")
                    else "Prévu, devisé, facturé, marge et lignes",
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300)
        }
    }
}
