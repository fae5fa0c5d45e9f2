/*
 * Holds one operation entry with its display metadata, reason and impact. params is typed Any?, so
 * Moshi returns plain maps, lists, strings, numbers or booleans.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiOperation(
    val op: String? = null,
    val known: Boolean? = null,
    val label: String? = null,
    val group: String? = null,
    val icon: String? = null,
    val dangerous: Boolean? = null,
    val params: Any? = null,
    val reason: String? = null,
    val impact: String? = null,
)
