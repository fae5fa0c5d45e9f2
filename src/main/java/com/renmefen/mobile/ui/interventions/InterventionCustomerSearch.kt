package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.ui.shell.JulesCustomerCandidate

/**
 * Rezilta [InterventionRepository.searchCustomers] kalte nan [JulesCustomerCandidate] pou UI a
 * (non an, sinon email la).
 */
suspend fun searchCustomerCandidates(
    repository: InterventionRepository,
    term: String,
): List<JulesCustomerCandidate> = repository.searchCustomers(term).map { hit ->
    JulesCustomerCandidate(
        hit.id,
        hit.uuid,
        hit.name ?: hit.email,
    )
}
