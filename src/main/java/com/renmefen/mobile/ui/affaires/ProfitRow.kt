package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Une affaire de la liste profitability : revenu/coût réels vs budget. */
@JsonClass(generateAdapter = false)
data class ProfitRow(
    val id: Long? = null,
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    val customer: String? = null,
    val manager: String? = null,
    @Json(name = "manager_id") val managerId: Long? = null,
    val progress: Int? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @FlexibleDouble val marche: Double? = null,
    @FlexibleDouble val billed: Double? = null,
    @FlexibleDouble @Json(name = "billed_pct") val billedPct: Double? = null,
    @FlexibleDouble val hours: Double? = null,
    @FlexibleDouble @Json(name = "labor_cost") val laborCost: Double? = null,
    @FlexibleDouble @Json(name = "material_cost") val materialCost: Double? = null,
    @FlexibleDouble @Json(name = "material_revenue") val materialRevenue: Double? = null,
    @FlexibleDouble @Json(name = "cost_real") val costReal: Double? = null,
    @FlexibleDouble @Json(name = "margin_real") val marginReal: Double? = null,
    @FlexibleDouble @Json(name = "margin_pct") val marginPct: Double? = null,
    @FlexibleDouble val quoted: Double? = null,
    @FlexibleDouble @Json(name = "planned_hours") val plannedHours: Double? = null,
    @FlexibleDouble @Json(name = "hours_drift") val hoursDrift: Double? = null,
    @FlexibleDouble val budget: Double? = null,
    @FlexibleDouble val drift: Double? = null,
) {
    /** Code + nom s'ils sont renseignés, sinon un libellé de repli. */
    val title: String get() = listOfNotNull(code, name).joinToString(" · ").ifEmpty { "Affaire" }
}
