/*
 * Sends one intervention's signature request body directly to the repository's sign call and
 * returns its result.
 */
package com.renmefen.mobile.ui.interventions

internal suspend fun interventionDetailSignSent(
    repository: InterventionRepository,
    uuid: String,
    body: Map<String, Any>
): InterventionActionResult = repository.sign(uuid, body)
