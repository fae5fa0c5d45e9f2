/*
 * Renders a chip for entering the requester by hand: it is selected while no source id is set, and
 * a click passes null to pickRequester together with the three text states.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmChip

/** Bulle « Saisie libre » : demandeur saisi librement, sans fiche source. */
@Composable
internal fun FreeTextRequesterBubble(
    requesterFrom: MutableState<Long?>,
    reqName: MutableState<String>,
    reqEmail: MutableState<String>,
    reqPhone: MutableState<String>,
) {
    KrmChip(
        label = "Saisie libre",
        selected = requesterFrom.value == null,
        onClick = {
            pickRequester(requesterFrom, reqName, reqEmail, reqPhone, null)
        },
    )
}
