package com.renmefen.mobile.ui.forms

/** Choix serveur libellé, avec métadonnées supplémentaires. */
data class ServerFormOption(val value: String, val label: String, val extra: Map<String, String> = emptyMap())
