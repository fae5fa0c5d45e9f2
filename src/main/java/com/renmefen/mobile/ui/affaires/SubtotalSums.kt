package com.renmefen.mobile.ui.affaires

/**
 * Sommes d'un sous-total : net, brut et remise.
 */
private data class SubtotalSums(val net: Double, val gross: Double, val discount: Double)
