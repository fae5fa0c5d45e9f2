package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Avenants devis ─────────────────────────────────────────────────────────

@JsonClass(generateAdapter = false)
data class Amendment(
    val id: Long,
    val number: Int? = null,
    val label: String? = null,
    val description: String? = null,
    @param:FlexibleDouble @param:Json(name = "amount_ht") val amountHt: Double? = null,
    val status: String? = null,
    @param:Json(name = "status_label") val statusLabel: String? = null,
    val date: String? = null,
    val document: AmendmentDoc? = null,
)
