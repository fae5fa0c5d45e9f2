/*
 * Maps each customer hit from the repository to a candidate with its id and name, leaves the
 * second field null, and keeps the result order.
 */
package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.ui.shell.JulesCustomerCandidate

internal suspend fun searchCustomerCandidates(
    repository: DocumentRepository,
    term: String,
): List<JulesCustomerCandidate> =
    repository.searchCustomers(term).map { hit ->
        JulesCustomerCandidate(
            hit.id,
            null,
            hit.name,
        )
    }
