/*
 * Sends the trimmed comment text for ticket id through the repository.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState

internal suspend fun MaintenanceRepository.submitElementTicketComment(
    id: Long,
    comment: MutableState<String>,
) = elementTicketComment(id, comment.value.trim())
