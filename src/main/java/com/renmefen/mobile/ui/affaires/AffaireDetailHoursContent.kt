/*
 * Renders the hours section of an affaire detail screen: a row of four stat tiles built from
 * AffaireHours, a divided list of the user's own entries, and two action buttons. Every piece of
 * state arrives as a MutableState holder owned by the caller. The composable itself reads only
 * hours and tsLoading, and writes only showPresence. The entry button passes the repository,
 * scope, store, uuid and the remaining holders straight to openEntrySheet. A null hours value
 * still renders the stats and buttons, with zero hours and an empty list.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.EditTarget
import com.renmefen.mobile.ui.timesheets.TimesheetRepository
import com.renmefen.mobile.ui.timesheets.TsOptions
import com.renmefen.mobile.ui.timesheets.fmtHours
import kotlinx.coroutines.CoroutineScope

// ---------------- hours lists ----------------------------

@Composable
internal fun AffaireDetailHoursContent(
    scope: CoroutineScope,
    uuid: String,
    primary: Color,
    tsRepo: TimesheetRepository,
    store: AuthStore,
    hours: AffaireHours?,
    tsLoading: MutableState<Boolean>,
    tsOptions: MutableState<TsOptions?>,
    error: MutableState<String?>,
    presetAffaireId: MutableState<Long?>,
    entryError: MutableState<String?>,
    entryCause: MutableState<Throwable?>,
    entryTarget: MutableState<EditTarget?>,
    showPresence: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each Stat gets weight 1f, so the four tiles share the row width equally; a null hours
        // object or null field is shown as zero hours.
        Stat("Ma semaine", fmtHours(hours?.myWeek ?: 0.0), primary, Modifier.weight(1f))
        Stat("Mon total", fmtHours(hours?.myTotal ?: 0.0), KrmTheme.Gray.g800, Modifier.weight(1f))
        Stat("Équipe / sem.", fmtHours(hours?.teamWeek ?: 0.0), KrmTheme.Gray.g800, Modifier.weight(1f))
        // Budget is the one stat without a zero fallback: a null budget shows a dash, so a missing
        // budget reads differently from a budget of zero.
        Stat("Budget", hours?.budget?.let { fmtHours(it) } ?: "—", KrmTheme.Gray.g800, Modifier.weight(1f))
    }

    // orEmpty turns a null hours or null myEntries into an empty list, which skips the whole
    // block, leading divider included.
    val entries = hours?.myEntries.orEmpty()
    if (entries.isNotEmpty()) {
        KrmDivider()
        entries.forEachIndexed { i, e ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Filled.Construction, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(fmtDay(e.date), color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
                    val meta = buildList {
                        // The time range is added only when both start and end are present; for
                        // example 08:00 and 12:00 with description "Pose" give "08:00 – 12:00 ·
                        // Pose", while a blank description adds nothing.
                        if (e.startTime != null && e.endTime != null) add("${e.startTime} – ${e.endTime}")
                        e.description?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString(" · ")
                    // With neither part present the joined string is empty and no second line is
                    // drawn; otherwise it is cut to one line with an ellipsis.
                    if (meta.isNotEmpty()) Text(meta, color = KrmTheme.Gray.g500, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont)
                }
                // An entry with null hours shows zero hours rather than being hidden.
                Text(fmtHours(e.hours ?: 0.0), color = KrmTheme.Gray.g700, style = KrmTheme.font(14, FontWeight.SemiBold))
                // The status badge appears only when the entry has a status.
                e.status?.let { KrmBadge(it) }
            }
            // A divider goes between rows but not after the last one, since lastIndex is the final
            // valid index.
            if (i < entries.lastIndex) KrmDivider(Modifier, 40.dp)
        }
    }

    // Actions: "Saisir des heures" opens the entry sheet,
    // "Pointer arrivée / départ" shows the presence clock.
    KrmDivider()
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both the label and the loading flag follow tsLoading, so while it is true the button
        // reads "Chargement…" instead of "Saisir des heures".
        KrmPrimaryButton(
            if (tsLoading.value) "Chargement…" else "Saisir des heures",
            icon = Icons.Filled.AddCircle,
            loading = tsLoading.value,
            onClick = {
                openEntrySheet(
                    tsRepo, scope, store, tsLoading, tsOptions, uuid,
                    error, presetAffaireId, entryError, entryCause, entryTarget,
                )
            },
        )
        // This button only sets showPresence to true; what that shows is left to the caller that
        // owns the state.
        KrmSecondaryButton(
            "Pointer arrivée / départ",
            icon = Icons.Filled.MyLocation,
            onClick = { showPresence.value = true },
        )
    }
}
