package com.renmefen.mobile.ui.affaires

/**
 * Ajoute une réception à l'affaire via le dépôt.
 */
internal class AddReceptionAction(
    private val uuid: String,
    private val type: String,
    private val date: String,
    private val attendees: String,
    private val notes: String,
) {
    /**
     * Suspends until the repository finishes. Any failure reaches the caller uncaught.
     */
    suspend operator fun invoke(repository: AffaireFieldRepository) {
        repository.addReception(uuid, type, date, attendees, notes)
    }
}
