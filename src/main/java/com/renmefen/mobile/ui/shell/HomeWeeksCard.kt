/*
 * Draws a home-screen section inside the caller's Column: a titled header with a count chip, then
 * one clickable row per pending week, with dividers between rows. Each HomeWeekToSubmit fills its
 * own row directly, while the separate rejected count only picks the header wording and colour.
 * Taps go through the NavController, either to a week route or through navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.HomeWeekToSubmit
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.fmtHours

/**
 * Home card listing the weeks still to submit (or to resend after a rejection).
 * Each row opens that week's timesheet, or the timesheets tab when the week start is unknown.
 */
@Composable
internal fun ColumnScope.HomeWeeksCard(rejected: Int, weeks: List<HomeWeekToSubmit>, nav: NavController) {
    // The chip counts every listed week, but the title and colour depend only on the rejected
    // argument, so a positive count switches both even if no row carries the rejected status.
    CardTitle(
        icon = Icons.AutoMirrored.Filled.Send,
        title = if (rejected > 0) "Semaines à soumettre ou renvoyer" else "Semaines à soumettre",
        chip = weeks.size.toString(),
        color = if (rejected > 0) KrmTheme.danger else KrmTheme.info,
    )
    weeks.forEachIndexed { i, w ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable {
                    // The tab fallback runs only when weekStart is null; a navigate call that
                    // throws is caught by runCatching and dropped without falling back.
                    w.weekStart?.let {
                        runCatching { nav.navigate("timesheets/week/$it") }
                    } ?: navigateTab(nav, "timesheets")
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Weight 1f gives this column the leftover width, keeping the hours and chevron at the
            // right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A null weekNumber yields "Semaine " and trim reduces it to "Semaine".
                    Text("Semaine ${w.weekNumber ?: ""}".trim(),
                        color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold))
                    if (w.status == "rejected") {
                        KrmBadge("rejected", "Refusée · à renvoyer")
                    }
                }
                Text(fmtWeekRange(w.weekStart, w.weekEnd), color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
            }
            // A missing total shows as zero hours rather than a blank.
            Text(fmtHours(w.totalHours ?: 0.0), color = KrmTheme.Gray.g700,
                style = KrmTheme.font(14, FontWeight.SemiBold))
            Icon(Icons.Filled.ChevronRight, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
        }
        // With three weeks, dividers follow rows 0 and 1 only, so none appears after the last row.
        if (i < weeks.lastIndex) KrmDivider(indent = 14.dp)
    }
}
