/*
 * Trims each non-null entry, drops blank ones and removes duplicates, keeping the first-seen
 * order.
 */
package com.renmefen.mobile.ui.shell

object PreviewLinesLogic {
    fun warnings(values: List<String?>): List<String> {
        val result = mutableListOf<String>()
        values.forEach { raw ->
            val value = raw?.trim()
            if (value != null && value.isNotBlank()) result += value
        }
        return result.distinct()
    }
}
