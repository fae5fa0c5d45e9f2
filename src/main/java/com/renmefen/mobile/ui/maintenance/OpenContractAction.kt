/*
 * Click action that navigates to a contract's detail route, which is built from its uuid.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.navigation.NavController

private class OpenContractAction(
    private val navController: NavController,
    private val contract: MaintContractDto
) : () -> Unit {
    override operator fun invoke() {
        navController.navigate("maintenance/contract/${contract.uuid}")
    }
}
