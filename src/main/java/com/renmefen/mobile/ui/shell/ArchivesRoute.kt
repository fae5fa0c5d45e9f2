package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.ArchivesScreen

// Affaires archivées ; chaque ligne ouvre le détail de l'affaire.
@Composable
internal fun ArchivesRoute(nav: NavController) {
    // The last argument builds each row's destination route, e.g. "42" gives "affaires/42".
    ArchivesScreen(
        nav,
        "Affaires archivées",
        "api/v1/mobile/affaires",
        "Affaire",
        { "affaires/$it" },
    )
}
