/*
 * Loads a contract for a uuid; any thrown exception becomes a failed Result.
 */
package com.renmefen.mobile.ui.maintenance

internal suspend fun contractResult(
    maintenanceRepository: MaintenanceRepository,
    uuid: String,
): Result<MaintContractDetailDto> = runCatching { maintenanceRepository.contract(uuid) }
