package com.renmefen.mobile.ui.shell

/**
 * Result of resolve and run; only Matched carries a client.
 */
sealed class JulesCustomerResolution {
    /** Un seul client correspond sans ambiguïté. */
    data class Matched(val candidate: JulesCustomerCandidate) : JulesCustomerResolution()

    /** [count] clients possibles sans qu'un seul ne départage. */
    data class Ambiguous(val count: Int) : JulesCustomerResolution()

    /** Aucun client ne correspond. */
    data object NotFound : JulesCustomerResolution()
}
