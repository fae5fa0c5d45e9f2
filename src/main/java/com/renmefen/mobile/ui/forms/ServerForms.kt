package com.renmefen.mobile.ui.forms

/** Identifiants des formulaires serveur. */
object ServerForms {
    /**
     * For example, this gives the route forms/ticket and the capability forms.schema.ticket.
     */
    const val TICKET = "ticket"
    const val INTERVENTION = "intervention"

    /** Nom de la capacité serveur annonçant le schéma du formulaire. */
    fun capability(form: String) = "forms.schema.$form"
}
