/*
 * Requests an intervention for the selected values, or returns null when no repository is given.
 */
package com.renmefen.mobile.ui.maintenance

private suspend fun generateInterventionAction(
    repository: MaintenanceRepository?,
    scheduleUuid: String,
    selected: List<Long>
): InterventionRefDto? = if (repository == null) null else repository.generateIntervention(scheduleUuid, selected)
