/*
 * Shows a settings row that opens the Jules instructions screen, but only after the server has
 * confirmed the feature for the current session. The composable checks a per-session availability
 * cache and, if there is no entry, runs one list("mine") request. On success it stores any server
 * texts and the action catalog in the shared JulesInstructionsEvents object and marks the session
 * available. The t helper reads those same shared texts.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Rule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException

/**
 * T is read again on every access, so t returns texts that the probe has replaced.
 */
internal val T: InstructionTexts
    get() = JulesInstructionsEvents.texts

// Looks up a server-provided text, falling back to the given default.
internal fun t(key: String, fallback: String): String = T.get(key, fallback)

// Settings entry for the Jules instructions; only shown once the server confirmed the feature for this session.
@Composable
fun JulesInstructionsSettingsRow(nav: NavController, session: SessionStore.Session?, showLabel: Boolean) {
    val s = session ?: return
    // No entry means the session has not been probed yet.
    val known = JulesInstructionsEvents.availability[s.id]
    LaunchedEffect(s.id) {
        // Skips the request if an earlier composition already stored a result for this session,
        // whether true or false.
        if (JulesInstructionsEvents.availability.containsKey(s.id)) return@LaunchedEffect
        try {
            val r = JulesInstructionsRepository(s).list("mine")
            // Texts and the catalog change only when the response includes them, so a null keeps
            // the earlier values.
            r.texts?.let { JulesInstructionsEvents.texts = InstructionTexts(it) }
            r.allowedActions?.let { JulesInstructionsEvents.actionCatalog = it }
            JulesInstructionsEvents.availability[s.id] = true
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a change of session id or leaving composition stops the
            // probe and is not treated as a failure.
            throw e
        } catch (e: Exception) {
            // Only an unsupported error stores false; any other failure stores nothing, so the
            // probe runs again when the effect restarts.
            if (InstructionsLogic.isUnsupported(e)) JulesInstructionsEvents.availability[s.id] = false
        }
    }
    // Both an unknown and a false result hide the row.
    if (known != true) return

    val primary = krmPrimary
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showLabel) KrmSectionLabel("Jules", Modifier.padding(horizontal = 0.dp))
        KrmCard(padding = 0.dp) {
            // The padding comes after clickable, so the whole padded row can be tapped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.navigate("jules_instructions") }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(Icons.Filled.Rule, null, modifier = Modifier.size(20.dp), tint = primary)
                Text(
                    text = t("title_mine", "Consignes de Jules"),
                    modifier = Modifier.weight(1f),
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.bodyFont,
                )
                Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300)
            }
        }
    }
}
