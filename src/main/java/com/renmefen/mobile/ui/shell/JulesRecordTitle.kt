package com.renmefen.mobile.ui.shell

/**
 * Le titre réel de la fiche ouverte, tel que l'écran le publie
 * quand il l'affiche.
 */
data class JulesRecordTitle(val module: String, val key: String, val title: String)
