package com.renmefen.mobile.ui.shell

import androidx.navigation.NavController

/** Navigue vers la route du module. */
private class NavigateToModule(
    private val nav: NavController,
    private val module: KrmModule
) : () -> Unit {
    /**
     * module.id must equal a route registered in the navigation graph.
     */
    override fun invoke() = nav.navigate(module.id)
}
