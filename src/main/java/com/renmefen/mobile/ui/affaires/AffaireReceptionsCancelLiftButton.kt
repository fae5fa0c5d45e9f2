/*
 * Renders a cancel button that closes the reserve-lift prompt by clearing the selected reception
 * and reserve pair.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun AffaireReceptionsCancelLiftButton(liftingState: MutableState<Pair<Reception, Reserve>?>) {
    // With no keys, the lambda is built once and stays bound to the first liftingState passed.
    val onClick = remember { { liftingState.value = null } }
    TextButton(onClick = onClick) { Text("Annuler") }
}
