package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * Returns a lambda. With nothing selected, a click opens the detail route built from the item's
 * uuid.
 */
internal fun MailItemClick(
    sel: Boolean,
    mail: MailItem,
    selectedState: MutableState<Set<String>>,
    nav: NavController,
) = {
            // While a selection is active, a click toggles the item instead of opening it
            if (selectedState.value.isNotEmpty()) { selectedState.value = if (sel) selectedState.value - mail.uuid else selectedState.value + mail.uuid }
            else nav.navigate("mail/${mail.uuid}")
        }
