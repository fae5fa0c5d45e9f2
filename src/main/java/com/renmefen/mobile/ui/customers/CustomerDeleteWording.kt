package com.renmefen.mobile.ui.customers

/**
 * Wording of the customer delete or archive action and its confirmation.
 */
internal data class CustomerDeleteWording(val action: String, val confirm: String) {
    companion object {
        const val CAPABILITY = "customers.archive"

        /** The archive wording when the archive is announced, else the delete wording. */
        fun of(archiveAnnounced: Boolean): CustomerDeleteWording =
            if (archiveAnnounced) {
                // Only the wording changes here. The refusal for issued invoices is stated to the
                // user, not checked by this class.
                CustomerDeleteWording(
                    action = "Archiver le client",
                    confirm = "Archiver ce client ? Il part aux archives avec ses " +
                        "données liées (devis, interventions non signées, contrats…) ; " +
                        "restauration depuis le web, Clients › Archivés. Refusé s'il a " +
                        "des factures émises.",
                )
            } else {
                // Both confirmations mention restoring from the web, so neither is presented as
                // final.
                CustomerDeleteWording(
                    action = "Supprimer le client",
                    confirm = "Supprimer ce client ? Il part à la corbeille " +
                        "(restauration depuis le web).",
                )
            }
    }
}
