/*
 * Forwards every argument unchanged to contractDetailScreenLoad and returns that call's result, so
 * all loading behaviour lives in that function.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

/**
 * Arguments are passed by position, so the order here must match the callee's parameters; the
 * three String? error states share a type and would swap silently.
 */
suspend fun contractDetailLoad(
    repo: MaintenanceRepository,
    error: MutableState<String?>,
    plansError: MutableState<String?>,
    schedulesError: MutableState<String?>,
    uuid: String,
    detail: MutableState<MaintContractDetailDto?>,
    store: AuthStore,
    plans: MutableState<List<PlanDto>?>,
    plansCan: MutableState<Map<String, Boolean>?>,
    schedules: MutableState<List<InspectionScheduleDto>?>,
    loading: MutableState<Boolean>,
) = contractDetailScreenLoad(repo, error, plansError, schedulesError, uuid, detail, store, plans, plansCan, schedules, loading)
