/*
 * Navigates to the route for one vehicle, built as fleet/ plus its uuid, for example fleet/abc for
 * uuid abc.
 */
package com.renmefen.mobile.ui.fleet

import androidx.navigation.NavController

internal class OpenFleetVehicle(
    private val nav: NavController,
    private val vehicle: VehicleItem,
) {
    operator fun invoke() {
        nav.navigate("fleet/${vehicle.uuid}")
    }
}
