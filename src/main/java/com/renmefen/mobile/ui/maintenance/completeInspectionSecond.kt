package com.renmefen.mobile.ui.maintenance

// Yields null when no repository is available, Unit once the inspection is completed.
private suspend fun completeInspectionSecond(
    repository: MaintenanceRepository?,
    scheduleUuid: String
): Unit? = if (repository == null) null else {
    repository.completeInspection(scheduleUuid)
    // Unit is reached only after completeInspection returns without throwing.
    Unit
}
