/*
 * Identifies a compared document by uuid, optional version and name.
 */
package com.renmefen.mobile.ui.ged

data class GedCompareSource(
    val uuid: String,
    val version: Int?,
    val name: String
) {
    /**
     * For example, name "Plan" with version 3 gives "Plan (v3)", and a null version gives just
     * "Plan".
     */
    val label: String get() = "$name${version?.let { " (v$it)" } ?: ""}"
}
