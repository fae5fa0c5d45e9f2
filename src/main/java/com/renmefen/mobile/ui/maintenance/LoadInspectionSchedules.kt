/*
 * Loads inspection schedules for a chosen period filter into Compose state for the maintenance
 * screens.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.time.LocalDate

private const val INSPECTION_THIS_YEAR_FILTER = "year"
private const val INSPECTION_UPCOMING_FILTER = "upcoming"

// Fetches the inspection schedules for the selected period, stores them or the error text,
// and clears the loading flag afterwards.
private suspend fun loadInspectionSchedules(
    repository: MaintenanceRepository?,
    siteId: String,
    store: AuthStore,
    state: MutableState<String?>,
    period: MutableState<String>,
    items: MutableState<List<InspectionScheduleDto>>,
    loading: MutableState<Boolean>,
) {
    // With no repository, returns before touching any state, including the loading flag.
    val repo = repository ?: return
    state.value = null
    val today = LocalDate.now()
    // Upcoming means from today with no end, this year means January first through December
    // thirty-first in ISO form, and anything else leaves both bounds open.
    val (from, to) = when (period.value) {
        INSPECTION_UPCOMING_FILTER -> today.toString() to null
        INSPECTION_THIS_YEAR_FILTER -> today.withDayOfYear(1).toString() to today.withMonth(12).withDayOfMonth(31).toString()
        else -> null to null
    }
    try {
        // A null item list becomes empty, and on failure the previous items stay.
        items.value = repo.schedules(siteId, from, to).items ?: emptyList()
    } catch (e: Exception) {
        state.value = store.errorText(e)
    }
    // Runs after both success and a caught error.
    loading.value = false
}
