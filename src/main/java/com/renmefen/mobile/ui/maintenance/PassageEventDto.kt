/*
 * Holds one passage event decoded by Moshi and derives from its raw strings a month key for
 * grouping and a state key for display.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.LocalDate

@JsonClass(generateAdapter = false)
data class PassageEventDto(
    val start: String,
    val end: String?,
    val precision: String?,
    val status: String?,
    val passage: Int?,
    @Json(name = "contract_uuid") val contractUuid: String?,
    @Json(name = "contract_name") val contractName: String?,
    @Json(name = "schedule_uuid") val scheduleUuid: String? = null,
) {
    /** Clé de mois `YYYY-MM` pour regrouper. */
    val monthKey: String get() = start.take(7)

    /** État du passage : done, late, later ou pending. */
    val stateKey: String
        get() = when {
            // Explicit backend statuses win over dates; any other status, null included, falls
            // through to the date comparison.
            status == "completed" -> "done"
            status == "overdue" -> "late"
            else -> {
                val today = LocalDate.now().toString()
                val endOrStart = end ?: start
                // Dates compare as ISO strings: a start after today gives later, and an end (or
                // the start when end is null) not before today gives pending.
                if (start > today) "later"
                else if (endOrStart >= today) "pending"
                else "late"
            }
        }
}
