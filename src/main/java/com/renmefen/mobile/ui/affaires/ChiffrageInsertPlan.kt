/*
 * Insertion target; omitted fields default to null or false.
 */
package com.renmefen.mobile.ui.affaires

data class ChiffrageInsertPlan(
    val groupIndex: Int? = null,
    val sectionId: Long? = null,
    val afterLineId: Long? = null,
    val atRoot: Boolean = false,
)
