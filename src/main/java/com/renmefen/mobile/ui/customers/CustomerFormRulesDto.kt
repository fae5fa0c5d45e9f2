package com.renmefen.mobile.ui.customers

/** Règles d'un format. */
data class CustomerFormRulesDto(
    val pattern: String? = null,
    val checksum: String? = null,
    val normalize: String? = null,
    val hint: String? = null,
)
