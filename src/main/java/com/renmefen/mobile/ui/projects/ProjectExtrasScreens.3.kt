package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * onNavigate defaults to a no-op, so callers may omit it. Both pending states start null and use
 * remember, so they survive recomposition but reset when the activity is recreated.
 */
@Composable
fun ProjectSchedulesScreen(projectId: String, onBack: () -> Unit, onNavigate: (String, String?) -> Unit = { _, _ -> }) {
    // Schedule waiting for confirmation, with the action to run once confirmed
    var confirm by remember { mutableStateOf<Pair<ProjectSchedule, () -> Unit>?>(null) }
    // Report action waiting for its two string arguments
    var pendingReport by remember { mutableStateOf<((String, String) -> Unit)?>(null) }
}

// Maps a schedule status to its display key; unknown statuses pass through unchanged.
internal fun scheduleStatusKey(status: String?): String = when (status) {
    "pending" -> "pending"
    "triggered" -> "submitted"
    "paid" -> "completed"
    "cancelled" -> "cancelled"
    "invoiced" -> "sent"
    else -> status ?: ""
}
