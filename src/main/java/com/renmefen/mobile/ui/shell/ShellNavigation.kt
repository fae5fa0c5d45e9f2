package com.renmefen.mobile.ui.shell

import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import com.renmefen.mobile.ui.ged.GedCrumb

/** Retour à l'écran précédent de la pile. */
fun NavController.popBack() {
    popBackStack()
}

/** Fil d'Ariane GED : les dossiers `ged/folder/{id}/{name}` ouverts dans la pile, du plus ancien au courant. */
fun NavController.queryCrumbs(): List<GedCrumb> =
    currentBackStack.value.filter { it.destination.route == "ged/folder/{id}/{name}" }.map { e ->
        GedCrumb(e.arguments?.getLong("id") ?: -1L, e.arguments?.getString("name") ?: "Dossier", null)
    }

/**
 * Bascule sur l'onglet (ou la route de module) [id] : la pile revient au départ du graphe
 * en gardant l'état de l'onglet quitté, et celui de l'onglet rejoint est restauré.
 */
fun navigateTab(nav: NavController, id: String) {
    nav.navigate(id) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

// Contrôleurs partagés : posés par ModuleRegistry autour de la composition d'un écran de module.
var affairNavController: NavController? = null
var customer360NavController: NavController? = null
var documentFacturxNavController: NavController? = null
var documentNavController: NavController? = null
var documentPdfNavController: NavController? = null
var documentPricingNavController: NavController? = null
var employeeNavController: NavController? = null
var expenseAccountDetailNavController: NavController? = null
var expenseAccountsNavController: NavController? = null
var expensesReviewNavController: NavController? = null
var gedNavController: NavController? = null
var hrNavController: NavController? = null
var inspectionDetailNavController: NavController? = null
var inspectionNavController: NavController? = null
var inspectionPdfNavController: NavController? = null
var interventionsNavController: NavController? = null
var mailNavController: NavController? = null
var maintenanceNavController: NavController? = null
var pimNavController: NavController? = null
var planDetailNavController: NavController? = null
var planListNavController: NavController? = null
var projectNavController: NavController? = null
var tenderNavController: NavController? = null
var ticketingNavController: NavController? = null
var timesheetNavController: NavController? = null
