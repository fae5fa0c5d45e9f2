package com.renmefen.mobile.ui.shell

/** Formulaire natif à ouvrir avec ses valeurs préremplies. */
data class JulesCreateRequest(
    val form: JulesCreateForm,
    val prefill: JulesCreatePrefill,
) {
    /**
     * Recomputed on each read from both the prefill and the form.
     */
    val note: String
        get() = prefill.openNote(form)
}
