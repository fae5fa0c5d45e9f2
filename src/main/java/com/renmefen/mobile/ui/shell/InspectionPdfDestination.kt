/*
 * Shows an inspection report PDF by giving a shared PDF screen a suspend loader that fetches the
 * bytes through a repository tied to the session.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.documents.DocumentPdfScreen
import com.renmefen.mobile.ui.maintenance.MaintenanceRepository

/** Inspection report PDF. */
@Composable
internal fun AnimatedContentScope.InspectionPdfDestination(nav: NavController, entry: NavBackStackEntry) {
    val u = entry.arguments?.getString("uuid") ?: ""
    val store = LocalAuthStore.current
    val session = store.session
    // The repository is remembered per session, the suspend loader per repository and uuid.
    val repo = remember(session) { store.session?.let { MaintenanceRepository(it) } }
    // With no session the repository is null, so the screen gets no loader at all.
    val loader: (suspend () -> ByteArray)? = if (repo != null) {
        remember(repo, u) { suspend { repo.inspectionPdfBytes(u) } }
    } else {
        null
    }
    // The cache key is the uuid plus an -inspection suffix, so uuid abc gives abc-inspection.
    DocumentPdfScreen(
        nav = nav,
        uuid = u,
        title = "Rapport PDF",
        cacheKey = "$u-inspection",
        pdfLoader = loader,
    )
}
