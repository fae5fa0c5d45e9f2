package com.renmefen.mobile.data

/**
 * Parseur numérique tolérant aux formats de l'API (ex. "35 999" lu comme
 * 35999, virgule décimale "4297,5"). Renvoie null si non numérique.
 */
fun parseLenientNumber(raw: String): Double? {
    var s = raw.trim().filterNot { it == ' ' || it == '\u00a0' || it == '\u202f' }
    if (s.isEmpty()) return null
    val lastComma = s.lastIndexOf(',')
    val lastDot = s.lastIndexOf('.')
    s = when {
        // With both separators present, whichever comes last is the decimal point.
        lastComma >= 0 && lastDot >= 0 -> if (lastComma > lastDot) {
            s.replace(".", "").replace(',', '.')  // "1.234,56" → "1234.56"
        } else {
            s.replace(",", "")                     // "1,234.56" → "1234.56"
        }
        // A lone comma is always decimal, so "1,234" gives 1.234.
        lastComma >= 0 -> s.replace(',', '.')      // "4297,50" → "4297.50"
        else -> s
    }
    // Overflow such as "1e999" gives Infinity, and the text "NaN" parses too; both are rejected.
    return s.toDoubleOrNull()?.takeIf { it.isFinite() }
}
