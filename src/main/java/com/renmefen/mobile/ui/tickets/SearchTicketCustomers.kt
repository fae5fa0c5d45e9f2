/*
 * Searches customers through the repository and maps each one to a candidate, labelled by its name
 * or by its email when the name is null.
 */
package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.ui.shell.JulesCustomerCandidate

internal suspend fun searchTicketCustomers(
    repository: TicketRepository,
    term: String
): List<JulesCustomerCandidate> {
    return repository.searchCustomers(term)
        .map { customer -> JulesCustomerCandidate(customer.id, customer.uuid, customer.name ?: customer.email) }
}
