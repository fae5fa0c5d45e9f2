package com.renmefen.mobile.ui.affaires

object CoefRules {
    /**
     * Un document n'est modifiable qu'en brouillon (ou sans statut connu).
     * `serverCanEdit` fait foi s'il est fourni ; à défaut le statut (brouillon)
     * et le droit de mise à jour l'approximent.
     */
    fun documentEditable(status: String?, serverCanEdit: Boolean?, canUpdate: Boolean?): Boolean {
        if (!status.isNullOrEmpty() && status != "draft") return false  // statut autre que brouillon : jamais
        // A non-null serverCanEdit wins; otherwise only draft with canUpdate true allows editing,
        // so a null status gives false.
        return serverCanEdit ?: (status == "draft" && canUpdate == true)
    }

    /** "NOT_EDITABLE" / "FORBIDDEN" ferment le panneau. */
    fun closesPanel(code: String?): Boolean = code == "NOT_EDITABLE" || code == "FORBIDDEN"

    /** Bilan d'une application ("3 poste(s) réglé(s), 12 ligne(s) recalculée(s)."). */
    fun done(r: CoefApplied?, push: Boolean): String {
        val applied = r?.applied ?: 0
        // A null result reports zero lines; targets appear only when push is true.
        return (if (push) "${r?.targets ?: 0} poste(s) réglé(s), " else "") + "$applied ligne(s) recalculée(s)."
    }
}
