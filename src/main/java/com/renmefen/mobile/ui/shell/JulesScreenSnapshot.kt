package com.renmefen.mobile.ui.shell

/** Instantané d'un écran exposé : sa réf, son titre et sa déclaration. */
data class JulesScreenSnapshot(
    val ref: String,
    val title: String,
    val decl: JulesScreenDecl,
)
