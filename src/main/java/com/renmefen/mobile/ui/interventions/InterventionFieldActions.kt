package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.util.MapsLauncher

/**
 * Pure decisions for the on-site quick actions on the detail header:
 *  - call: `call_phone` → `customer.mobile` → `customer.phone`
 *    (blank = absent);
 *  - navigate: `navigation.address` → raw `location`, with the actual
 *    launch delegated to [MapsLauncher].
 */
object InterventionFieldActions {

    /** The best contact number to dial. */
    fun phone(d: InterventionDetail): String? =
        d.callPhone?.takeIf { it.isNotBlank() }
            ?: d.customer?.mobile?.takeIf { it.isNotBlank() }
            ?: d.customer?.phone?.takeIf { it.isNotBlank() }

    /** Strips everything but digits and `+`. */
    fun telUri(phone: String): String =
        "tel:${phone.filter { it.isDigit() || it == '+' }}"

    /** The best text address to resolve when no coordinates are available. */
    fun address(d: InterventionDetail): String? =
        d.navigation?.address?.takeIf { it.isNotBlank() }
            ?: d.location?.takeIf { it.isNotBlank() }

    /** The navigate action shows iff there are coordinates or an address
     * the external maps app can resolve. */
    fun canRoute(d: InterventionDetail): Boolean =
        MapsLauncher.canOpen(d.navigation?.latitude, d.navigation?.longitude, address(d))
}
