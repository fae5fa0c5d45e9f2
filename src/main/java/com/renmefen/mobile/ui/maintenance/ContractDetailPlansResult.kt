/*
 * Loads plans for a uuid; any thrown exception becomes a failed Result.
 */
package com.renmefen.mobile.ui.maintenance

internal suspend fun plansResult(
    maintenanceRepository: MaintenanceRepository,
    uuid: String,
): Result<PlansDto> = runCatching { maintenanceRepository.plans(uuid) }
