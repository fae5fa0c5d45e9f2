/*
 * Click action that opens one row's profitability screen, found by its uuid.
 */
package com.renmefen.mobile.ui.affaires

import androidx.navigation.NavController

internal class OpenAffaireAction(
    private val nav: NavController,
    private val r: ProfitRow,
) : () -> Unit {
    override fun invoke() = nav.navigate("affaires_profitability/${r.uuid}")
}
