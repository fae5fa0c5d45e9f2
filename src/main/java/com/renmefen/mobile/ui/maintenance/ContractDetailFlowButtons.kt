/*
 * Shows up to two text buttons in a flow row, each only when its flag is true; a click sets the
 * matching shared boolean state to true so whoever holds that state can react.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun FlowRowScope.ContractDetailFlowButtons(
    canIntervention: Boolean,
    canTicket: Boolean,
    newIntervention: MutableState<Boolean>,
    newTicket: MutableState<Boolean>,
) {
    // remember keeps one lambda instance across recompositions; the lambda writes to the state
    // object only when clicked and reads nothing while composing.
    if (canIntervention) TextButton(onClick = remember { { newIntervention.value = true } }) {
        }
    if (canTicket) TextButton(onClick = remember { { newTicket.value = true } }) {
        }
}
