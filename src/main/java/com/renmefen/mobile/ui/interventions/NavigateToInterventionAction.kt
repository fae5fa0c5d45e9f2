/*
 * Invoked as a no-argument callback, it navigates to "interventions/" followed by the row's uuid.
 */
package com.renmefen.mobile.ui.interventions

import androidx.navigation.NavController

class NavigateToInterventionAction(private val nav: NavController, private val row: InterventionRow) : Function0<Unit> {
  override fun invoke() { nav.navigate("interventions/${row.uuid}") }
}
