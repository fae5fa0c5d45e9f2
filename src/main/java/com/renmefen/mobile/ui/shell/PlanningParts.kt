/*
 * Provides the planning screen's first-load spinner and its loader. The loader fetches the range
 * that runs from start to the date period.end computes from start. It writes the payload, the
 * error text and the loading flag into state holders owned by the caller, so the screen recomposes
 * from them.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.AuthStore
import java.time.LocalDate

/** Indicateur du premier chargement du planning. */
@Composable
internal fun PlanningLoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Charge le planning de la période affichée ; un échec laisse les données et renseigne [error]. */
internal suspend fun loadPlanning(
    store: AuthStore,
    loading: MutableState<Boolean>,
    start: MutableState<LocalDate>,
    period: MutableState<PlanningPeriod>,
    data: MutableState<PlanningPayload>,
    error: MutableState<String?>,
) {
    // Raised before the request and lowered after either outcome.
    loading.value = true
    try {
        // LocalDate.toString gives ISO yyyy-MM-dd strings for both query bounds, and the end is
        // derived from the current start each time.
        data.value = ApiClient.call<PlanningPayload>(
            store.requireSession(), "GET", "api/v1/mobile/planning",
            query = mapOf("from" to start.value.toString(), "to" to period.value.end(start.value).toString()),
        )
        // A successful load clears any message left by an earlier failure.
        error.value = null
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}
