package com.renmefen.mobile.ui.affaires

import androidx.navigation.NavController

/** Deletes the affaire, then leaves the detail screen. */
internal class DeleteAffaireAction(
    private val uuid: String,
    private val nav: NavController
) : suspend (AffaireFieldRepository) -> Unit {
    override suspend fun invoke(fieldRepo: AffaireFieldRepository) {
        // Pops the screen only after delete returns. If it throws, the screen stays.
        fieldRepo.delete(uuid)
        nav.popBackStack()
    }
}
