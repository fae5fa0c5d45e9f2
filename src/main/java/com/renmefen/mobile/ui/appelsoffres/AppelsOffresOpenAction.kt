/*
 * Returns a click handler that opens the given tender's detail route by uuid.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.navigation.NavController

internal fun AppelsOffresOpenAction(nav: NavController, a: AoItem): () -> Unit {
    return { nav.navigate("appels_offres/${a.uuid}") }
}
