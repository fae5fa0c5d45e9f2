package com.renmefen.mobile.ui.forms

/** Source de choix partagée depuis le serveur. */
data class ServerFormLookup(
    val path: String,            // route GET de recherche
    val query: String = "q",     // nom du paramètre de saisie
    val minChars: Int = 0,       // nombre minimal de caractères saisis
    val value: String = "id",    // clé renvoyée comme valeur du champ
    val label: String = "name",  // clé affichée à l'opérateur
    val dependsOn: String? = null, // champ dont dépend la recherche
    val allowed: Boolean = true, // recherche autorisée
)
