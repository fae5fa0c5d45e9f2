/*
 * Moves ticket id to status `to`, sending the trimmed comment, or null when blank.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

internal suspend fun MaintenanceRepository.submitElementTicketStatus(
    id: Long,
    to: String,
    comment: MutableState<String>,
) = elementTicketStatus(id, to, comment.value.trim().ifBlank { null })
