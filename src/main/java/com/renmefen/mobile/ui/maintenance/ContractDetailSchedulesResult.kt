/*
 * Loads inspection schedules for a uuid; any thrown exception becomes a failed Result.
 */
package com.renmefen.mobile.ui.maintenance

internal suspend fun schedulesResult(
    maintenanceRepository: MaintenanceRepository,
    uuid: String,
): Result<InspectionSchedulesDto> = runCatching { maintenanceRepository.schedules(uuid) }
