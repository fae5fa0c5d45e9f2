/*
 * Shows an "Ouvrir" link that, when tapped, opens the detail route of the given affaire.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun AffaireWatchOpenLink(nav: NavController, affaireUuid: String) {
    // The callback is rebuilt only when nav or the uuid changes.
    val goAffaire = remember(nav, affaireUuid) {
        { nav.navigate("affaires/$affaireUuid") } as () -> Unit
    }
    AddLink("Ouvrir", goAffaire)
}
