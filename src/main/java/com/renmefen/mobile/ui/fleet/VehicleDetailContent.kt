/*
 * Renders the vehicle detail screen inside a pull-to-refresh box, where a lazy column shows an
 * optional error banner followed by either a loading indicator or the header, info, specs and
 * maintenance cards. The refresh callback launches on the caller's scope with ApiCacheBypass,
 * reloads through repo.show(uuid) and writes the outcome into the shared mutable states. The
 * column reads the error and loading states, but it takes the vehicle from the separate detail
 * parameter rather than from detailState, so the caller supplies both.
 */
package com.renmefen.mobile.ui.fleet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading

/**
 * Contenu de l'écran de détail : bannières d'erreur / chargement, puis
 * l'en-tête, les actions, la grille de spécifications et l'historique
 * d'entretien — le tout tournant dans un pull-to-refresh.
 */
@Composable
internal fun VehicleDetailContent(
    repo: FleetRepository,
    detailState: MutableState<VehicleDetail?>,
    uuid: String,
    store: AuthStore,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    detail: VehicleDetail?,
    padding: PaddingValues,
    primary: Color,
    context: Context,
    scope: CoroutineScope,
) {
    // Rechargement forcé : le pull-to-refresh doit voir la vraie donnée,
    // pas une réponse en cache.
    val refreshing by refreshingState
    // Delegated reads subscribe this composable to the states, so writes made by the refresh
    // coroutine recompose the list.
    val error by errorState
    val isLoading by loadingState
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch(ApiCacheBypass) {
                // Set inside the coroutine, so the indicator stays visible until the reset after
                // both outcomes.
                refreshingState.value = true
                runCatching { repo.show(uuid) }
                    .onSuccess {
                        // Clearing the error on success removes a banner left behind by an earlier
                        // failed load or refresh.
                        errorState.value = null
                        detailState.value = it
                    }
                    .onFailure { e ->
                        // Échec de refresh ALORS qu'on a déjà la fiche :
                        // bannière non-bloquante + la fiche précédente
                        // reste affichée. Sans données : erreur bloquante
                        // inchangée.
                        if (detailState.value != null) errorState.value = store.errorText(e)
                        else loadingState.value = false
                    }
                // runCatching does not rethrow, so this reset runs after both success and failure.
                refreshingState.value = false
            }
        },
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // The banner comes first and shows whether or not a detail exists, covering both the
        // blocking and the non-blocking error case.
        error?.let { item { KrmErrorBanner(it) } }

        // With no detail, the column holds only the banner and possibly the spinner; for example,
        // a null detail with isLoading false and an error set shows only the banner.
        if (detail == null) {
            if (isLoading) item { KrmLoading() }
            return@LazyColumn
        }

        item { with(VehicleDetailHeaderItem(primary, detail)) { invoke() } }

        item { with(VehicleDetailInfoItem(detail, primary, context)) { invoke() } }

        // listOfNotNull drops every pair whose label or field is null, so a vehicle with no colour
        // and no VIN gets three rows.
        val specs = listOfNotNull(
            fuelLabel(detail.fuelType)?.let { "Énergie" to it },
            VehicleFormLogic.labelOf(VehicleFormLogic.VEHICLE_TYPES, detail.vehicleType)?.let { "Type" to it },
            detail.color?.let { "Couleur" to it },
            VehicleFormLogic.labelOf(VehicleFormLogic.OWNERSHIPS, detail.ownership)?.let { "Détention" to it },
            detail.vin?.let { "VIN" to it },
        )
        // The card is added only when at least one spec row survived.
        if (specs.isNotEmpty()) item { KrmCard(padding = 14.dp) { with(VehicleDetailSpecsCardContent(specs)) { invoke() } } }

        // A null maintenance list is treated as empty, so the history card is skipped.
        val maintenances = detail.maintenances ?: emptyList()
        if (maintenances.isNotEmpty()) item { VehicleMaintenancesCard(maintenances) }
    }
    }
}
