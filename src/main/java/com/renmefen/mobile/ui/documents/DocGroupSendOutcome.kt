/*
 * Pairs a send result with an optional message for display.
 */
package com.renmefen.mobile.ui.documents

data class DocGroupSendOutcome(
    val result: DocGroupSendResult,
    val message: String?,
) {
    val displayMessage: String
        get() = message ?: run {
            // The count uses sent, then the returned list size, then 0.
            val sent = result.sent ?: result.documents?.size ?: 0
            "$sent document(s) envoyé(s) dans un seul e-mail."
        }
}
