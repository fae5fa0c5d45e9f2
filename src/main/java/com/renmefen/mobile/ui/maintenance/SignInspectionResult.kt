/*
 * Private wrapper that returns repository.signInspection's result for the given schedule and body.
 */
package com.renmefen.mobile.ui.maintenance

private suspend fun signInspectionResult(
    repository: MaintenanceRepository,
    scheduleUuid: String,
    body: PassageSignBody,
): PassageSignResultDto = repository.signInspection(scheduleUuid, body)
