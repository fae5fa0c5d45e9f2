package com.renmefen.mobile.ui.expenses

/** Tri numérique croissant ; les valeurs non numériques vont en fin (99). */
class ExpenseLineOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Unparsable strings rank as 99, equal to each other and to "99".
        val na = a.toIntOrNull() ?: 99
        val nb = b.toIntOrNull() ?: 99
        return na.compareTo(nb)
    }
}
