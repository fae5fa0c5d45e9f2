/*
 * Click handler that navigates to the route "customers/{uuid}" for the customer it was built with.
 */
package com.renmefen.mobile.ui.customers

import androidx.navigation.NavController

private class OpenCustomerAction(
    private val nav: NavController,
    private val c: CustomerItem,
) : () -> Unit {
    override fun invoke() {
            nav.navigate("customers/${c.uuid}")
        }
}
