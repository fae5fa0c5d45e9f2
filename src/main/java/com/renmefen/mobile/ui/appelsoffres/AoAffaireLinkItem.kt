/*
 * Shows the card that opens the business case ("affaire") created when a tender is won, by
 * navigating to that case's screen using its uuid.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Construction
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun AoAffaireLinkItem(aff: AoAffaireRef, nav: NavController) {
    // Code and name are joined with " · " and nulls are skipped, so a case with only a code shows
    // just the code; if both are null the joined text is blank and "Ouvrir l'affaire" is shown
    // instead.
    AoLinkCard(
        icon = Icons.Filled.Construction,
        color = KrmTheme.success,
        title = "Marché gagné — affaire ouverte",
        subtitle = listOfNotNull(aff.code, aff.name).joinToString(" · ").ifBlank { "Ouvrir l'affaire" },
        onClick = { nav.navigate("affaires/${aff.uuid}") },
    )
}
