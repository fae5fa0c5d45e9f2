/*
 * Renders, inside a lazy grid cell, a warning-tinted card that shows how many detected presences
 * await validation and opens the timesheets tab on tap. The card's padding is zeroed so the row's
 * tinted background fills it edge to edge, with spacing applied inside the row instead.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Carte "N présence(s) à valider" en teinte warning ; tap → onglet timesheets.
 */
@Composable
internal fun LazyGridItemScope.PendingItem(nav: NavController, pending: Int) {
    // Zero card padding lets the row's translucent warning background reach the card edges;
    // navigateTab gets the same "timesheets" target as the rejected-weeks card.
    KrmCard(padding = 0.dp, borderColor = KrmTheme.warning.copy(alpha = 0.4f), onClick = { navigateTab(nav, "timesheets") }) {
        Row(
            Modifier.fillMaxWidth().background(KrmTheme.warning.copy(alpha = 0.08f))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Filled.MyLocation, null, Modifier.size(20.dp), KrmTheme.warning)
            // weight(1f) gives the text column all the width left between the two fixed-size
            // icons, so long captions wrap instead of pushing the chevron off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The count is shown as passed, with no check, so 0 still reads "0 présence(s) à
                // valider".
                Text("$pending présence(s) à valider", color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.SemiBold))
                Text("Présences affaire détectées (véhicule / téléphone) en attente de votre validation.",
                    color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
            }
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), KrmTheme.warning)
        }
    }
}
