/*
 * Calls the given suspending status action once and returns its result unchanged.
 */
package com.renmefen.mobile.ui.interventions

internal suspend fun interventionDetailStatusActionSent(
    call: suspend () -> InterventionActionResult
): InterventionActionResult = call()
