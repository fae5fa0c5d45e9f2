package com.renmefen.mobile.ui.shell

/**
 * Vue de la mémoire Jules : les souvenirs personnels puis les repères partagés
 * (`companyReadOnly` : en lecture seule). `disabled` = mémoire désactivée.
 */
data class JulesMemoryView(
    val personal: List<AiMemoryDto>,
    val company: List<AiMemoryDto>,
    val companyReadOnly: Boolean,
    val disabled: Boolean,
)
