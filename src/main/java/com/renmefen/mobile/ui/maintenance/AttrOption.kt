package com.renmefen.mobile.ui.maintenance

/** Option d'un attribut d'élément : code envoyé ([value]) et libellé affiché. */
data class AttrOption(val value: String, val label: String)
