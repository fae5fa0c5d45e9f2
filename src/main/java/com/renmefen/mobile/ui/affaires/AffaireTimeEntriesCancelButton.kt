/*
 * Cancels a pending rejection by clearing rejecting; it sends no request and changes no other
 * state.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AffaireTimeEntriesCancelButton(
    rejecting: MutableState<ATimeEntry?>,
) {
    TextButton(onClick = { rejecting.value = null }) { Text("Annuler") }
}
