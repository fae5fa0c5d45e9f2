package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore

/**
 * Reschedules a pass and reports the outcome. On success [onDone] receives the
 * new date. On failure the error state gets a French message: one for a server
 * that lacks the reschedule route, one for `INVALID_STATE` (a done or skipped
 * pass cannot be rescheduled), and the store's generic error text otherwise.
 */
internal suspend fun rescheduleScheduleItem(
    repository: MaintenanceRepository,
    scheduleUuid: String,
    date: String,
    onDone: (String) -> Unit,
    store: AuthStore,
    errorState: MutableState<String>,
) {
    try {
        repository.reschedule(scheduleUuid, date)
        // Runs only when reschedule returned without throwing, and passes back the requested date,
        // not one read from the server.
        onDone(date)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The first matching branch wins, so a missing route is reported before INVALID_STATE is
        // checked.
        errorState.value =
            if (error.isMaintRouteMissing()) {
                "La replanification n'est pas encore disponible sur votre serveur Norvane."
            } else if (error is ApiException && error.code == "INVALID_STATE") {
                "Un passage fait ou annulé ne se replanifie pas."
            } else {
                store.errorText(error)
            }
    }
}
