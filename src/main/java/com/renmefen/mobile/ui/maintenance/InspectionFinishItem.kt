/*
 * Wraps the inspection finish section in a card by forwarding every argument to
 * InspectionCardContent. The caller owns all the mutable states, the repository, the coroutine
 * scope and the snackbar host. Any finishing, loading, error or signing flags that the content
 * changes are therefore the same objects the surrounding screen holds.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.InspectionFinishItem(
    mustSign: Boolean,
    nonConform: Int,
    ncElements: List<InspectionElementDto>,
    repository: MaintenanceRepository?,
    scope: CoroutineScope,
    scheduleUuid: String,
    detailState: MutableState<InspectionDetailDto?>,
    resultsState: MutableState<List<InspectionResultDto>>,
    store: AuthStore,
    excludedState: MutableState<Set<Long>>,
    finishingState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    writeDisabledState: MutableState<Boolean>,
    signingOnSiteState: MutableState<Boolean>,
    signBusyState: MutableState<Boolean>
) {
    KrmCard {
        // The names are shortened on the way through: repository becomes repo, scheduleUuid
        // becomes scheduleId, and the State suffix is dropped. A null repository is passed on
        // unchanged.
        InspectionCardContent(
            mustSign = mustSign,
            nonConform = nonConform,
            ncElements = ncElements,
            repo = repository,
            scope = scope,
            scheduleId = scheduleUuid,
            detail = detailState,
            results = resultsState,
            store = store,
            excluded = excludedState,
            finishing = finishingState,
            snackbar = snackbarHostState,
            error = errorState,
            loading = loadingState,
            writeDisabled = writeDisabledState,
            signingOnSite = signingOnSiteState,
            signBusy = signBusyState
        )
    }
}
