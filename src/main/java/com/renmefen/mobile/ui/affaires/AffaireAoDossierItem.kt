/*
 * Draws a tappable card in the affair detail list that shows how many tender documents there are
 * and opens the affair's tender screen when tapped. The navigation controller, affair uuid and
 * document list are captured at construction. Invoking the object inside a lazy list item draws
 * the card.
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
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.appelsoffres.AoDocument
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

// Détail affaire : entrée « Dossier d'appel d'offres », ouvre l'écran AO de l'affaire.
internal class AffaireAoDossierItem(
    private val nav: NavController,
    private val uuid: String,
    private val aoDocs: List<AoDocument>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click lambda is remembered with nav and uuid as keys, so the same instance is reused
        // across recompositions until either one changes. For uuid "abc" it navigates to
        // "affaires/abc/ao".
        val onClick = remember(nav, uuid) { { nav.navigate("affaires/$uuid/ao") } }
        // Card padding is passed as 0 dp, and the row below applies its own 14 dp inset.
        KrmCard(padding = 0.dp, onClick = onClick) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Decorative icon: a null contentDescription makes accessibility services skip it,
                // and the title text carries the meaning.
                Icon(
                    imageVector = Icons.Filled.FactCheck,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = KrmTheme.info,
                )
                // weight(1f) gives the text column the width left over after both icons, which
                // keeps the chevron at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = "Dossier d'appel d'offres",
                        style = KrmTheme.font(15, FontWeight.SemiBold),
                        color = KrmTheme.Gray.g900,
                    )
                    // The count comes from aoDocs.size, so three documents read "3 pièce(s) du
                    // marché · synthèse d'analyse" and an empty list shows 0.
                    Text(
                        text = "${aoDocs.size} pièce(s) du marché · synthèse d'analyse",
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                }
                // This chevron is decorative too and has no content description.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = KrmTheme.Gray.g300,
                )
            }
        }
    }
}
