/*
 * Renders the current year's leave balances as a grid of cards with two cards per row, for use
 * inside an item of a lazy list. The balances are split into pairs. Each card takes its accent
 * colour from the balance's colour string and uses the primary colour when that string cannot be
 * parsed. Every day count goes through fmtDays, which reuses LeaveBalanceLogic.days and removes
 * its " j" suffix, so each Text adds its own unit.
 */
package com.renmefen.mobile.ui.hr

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.leaves.LeaveBalanceLogic
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Bloc « Soldes de congés » : grille de cartes par type de congé (couleur backend,
 * jours restants, pris/alloués).
 *
 * Contenu d'un item de LazyColumn de l'écran de détail d'un employé.
 */
internal class LeaveBalanceItem(
    private val balances: List<LeaveBalance>,
    private val primary: androidx.compose.ui.graphics.Color,
) {
    /**
     * The member extension operator needs both a LeaveBalanceItem and a LazyItemScope receiver to
     * be called. The LazyItemScope receiver is not used in the body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KrmSectionLabel("Soldes de congés (année en cours)", Modifier.padding(horizontal = 0.dp))
        // Five balances give rows of 2, 2 and 1 cards. An empty list shows only the section label.
        balances.chunked(2).forEach { row ->
            // Grille 2 colonnes.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { b ->
                    // Couleur fournie par le backend, repli sur la couleur primaire si invalide.
                    val accent = runCatching { Color(AndroidColor.parseColor(b.color)) }
                        .getOrDefault(primary)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(KrmTheme.cardBackground)
                            .border(1.dp, KrmTheme.border, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = (b.type ?: "Congés").uppercase(),
                            color = accent,
                            style = KrmTheme.font(9.5, FontWeight.Bold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // This is the remaining balance, the largest figure on the card.
                        Text(
                            text = "${fmtDays(b.balance)} j",
                            color = KrmTheme.Gray.g900,
                            style = KrmTheme.font(16, FontWeight.Bold),
                        )
                        Text(
                            text = "pris ${fmtDays(b.used)} / ${fmtDays(b.allocated)} j",
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.font(11),
                        )
                    }
                }
                // A row with one card gets a spacer of equal weight. This keeps that card at half
                // width instead of stretching it across the whole row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
    }
}

/** Jours sans l'unité : « 3 », « 2,5 » (le format de [LeaveBalanceLogic.days]). */
private fun fmtDays(v: Double?): String = LeaveBalanceLogic.days(v).removeSuffix(" j")
