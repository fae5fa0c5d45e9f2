/*
 * Opens the chiffrage screen of one affaire, reading the affaire uuid from the back-stack
 * arguments and passing the literal "documents" as the third argument.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.renmefen.mobile.ui.affaires.AffaireChiffrageScreen

/** Chiffrage d'une affaire, ouvert depuis les documents. */
@Composable
internal fun AffaireChiffrageContent(scope: AnimatedContentScope, entry: NavBackStackEntry, nav: NavController) {
    // A missing uuid argument, or a null arguments bundle, yields an empty string and never null.
    val uuid = entry.arguments?.getString("uuid").orEmpty()
    AffaireChiffrageScreen(nav, uuid, "documents")
}
