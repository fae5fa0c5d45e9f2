/*
 * Hosts the inspection detail screen for the route's uuid, giving it the auth store, a repository
 * tied to the session and two toolbar actions for the report.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.ScreenChrome
import com.renmefen.mobile.ui.maintenance.InspectionDetailScreen
import com.renmefen.mobile.ui.maintenance.MaintenanceRepository

@Composable
internal fun AnimatedContentScope.InspectionDetailDestination(nav: NavController, entry: NavBackStackEntry) {
    val store = LocalAuthStore.current
    // Keyed on the session, so a new session builds a fresh repository, and with no session the
    // screen receives null.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    // Empty when absent, and the toolbar routes below embed this value, so an empty uuid gives
    // paths such as maintenance/inspection//pdf.
    val u = entry.arguments?.getString("uuid") ?: ""
    // The host adds the report actions: the plain PDF route and the customize route.
    val chrome = ScreenChrome {
        // Each button pushes its route on top of this entry, so going back returns to the detail
        // screen.
        IconButton(onClick = { nav.navigate("maintenance/inspection/$u/pdf") }) { Icon(Icons.Filled.PictureAsPdf, "Rapport PDF") }
        IconButton(onClick = { nav.navigate("maintenance/inspection/$u/customize") }) { Icon(Icons.Filled.Tune, "Personnaliser le rapport") }
    }
    InspectionDetailScreen(nav = nav, scheduleUuid = u, store = store, repo = repo, chrome = chrome)
}
