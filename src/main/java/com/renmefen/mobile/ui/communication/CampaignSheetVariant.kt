/*
 * Fetches one campaign's detail from the API when the uuid is set and fills a sheet with an error,
 * a loading line, or the subject, stats and per-job progress.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Sheet showing one campaign's details, loaded by its uuid.
@Composable private fun CampaignSheet(uuid: String, onDismiss: () -> Unit) {
    // Both start null, which the branches below read as still loading.
    var campaign by remember { mutableStateOf<CampaignDetail?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Load once per uuid; a failure is kept as the message to show instead of the details.
    LaunchedEffect(uuid) { runCatching { campaign = ApiClient.api.campaignDetail(uuid) }.onFailure { err = it.message } }
    RunSheet(onDismiss, "Campaign") {
        // Copied to a local because a delegated property can't be smart-cast, so c is non-null in
        // the last branch.
        val c = campaign
        // An error message takes precedence over loading and details.
        if (err != null) Text(err!!, color = MaterialTheme.colorScheme.error)
        else if (c == null) Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Text(c.subject, style = MaterialTheme.typography.titleMedium)
            // Each missing count shows as a dash, and the whole line is skipped when stats is
            // null.
            c.stats?.let { Text("Sent ${it.sent ?: "—"} · Opens ${it.opens ?: "—"} · Clicks ${it.clicks ?: "—"} · Bounces ${it.bounces ?: "—"} · Unsub ${it.unsubs ?: "—"}",
                style = MaterialTheme.typography.bodySmall) }
            // Missing numbers default to zero, so a job with status null, done 3 and recipients
            // null reads "— · 3/0".
            c.jobs?.forEach { RunRow(it.name, "${it.status ?: "—"} · ${it.done ?: 0}/${it.recipients ?: 0}") }
        }
    }
}
