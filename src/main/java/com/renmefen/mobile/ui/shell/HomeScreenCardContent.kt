/*
 * Builds the body of the home timesheets card as a composable lambda with a ColumnScope receiver,
 * so the caller must invoke it inside a Column, usually the card's own. The branch is picked by
 * lateCount alone, not by the size of late, so the two inputs are read separately: the badge,
 * chips and overflow hint can disagree if the caller passes a count that does not match the list.
 * The badge colour follows the same test, warning when days are late and success otherwise.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.HomeLateDay
import com.renmefen.mobile.data.HomeTimesheets
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.timesheets.fmtHours

/**
 * Content of the timesheets card shown in [HomeScreen].
 *
 * Always shows the card title with the [lateCount] badge. When [lateCount] > 0 it
 * lists up to 5 of the [late] days as chips, plus a "+N autre(s) jour(s)" hint when
 * there are more; otherwise it shows the "Vos heures sont à jour ✓" row with an
 * optional [ts] `thisWeekHours` label.
 */
@Composable
internal fun HomeScreenCardContent(
    lateCount: Int,
    late: List<HomeLateDay>,
    ts: HomeTimesheets?,
): @Composable ColumnScope.() -> Unit = {
                                        CardTitle(Icons.Filled.Schedule, "Heures à saisir", if (lateCount>0) "$lateCount" else null, if (lateCount>0) KrmTheme.warning else KrmTheme.success)
                                        if (lateCount > 0) {
                                            // Shown only when lateCount is positive, even if late
                                            // is empty; in that case just this caption and the
                                            // chevron appear, with no chips.
                                            Text("Jours ouvrés sans aucune ligne :", Modifier.padding(horizontal = 14.dp),
                                                color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                            // Up to 5 late days, 3 chips per row.
                                            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                                verticalAlignment = Alignment.CenterVertically) {
                                                // weight(1f) gives the chip column all width left
                                                // over after the chevron, which keeps the chevron
                                                // pinned to the trailing edge.
                                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                                    // take(5) caps the list before chunked(3) splits it,
                                                    // so 5 days give rows of 3 and 2, 4 days give 3 and
                                                    // 1, and 2 days give a single row.
                                                    late.take(5).chunked(3).forEach { rowItems ->
                                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                                                            verticalAlignment = Alignment.Top) {
                                                            // Rows are top-aligned, so chips of differing
                                                            // heights line up along their top edge.
                                                            rowItems.forEach { DayChip(it) }
                                                        }
                                                    }
                                                    // The overflow figure is lateCount minus 5, not the
                                                    // list length: lateCount 8 prints "+3", whatever
                                                    // late holds beyond five items.
                                                    if (lateCount > 5) Text("+${lateCount - 5} autre(s) jour(s)",
                                                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                                }
                                                // A null content description marks the chevron as
                                                // decorative, so accessibility services skip it.
                                                Icon(Icons.Default.ChevronRight, null,
                                                    Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
                                            }
                                        } else {
                                            // Reached when lateCount is zero or negative.
                                            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.CenterVertically) {
                                                Icon(Icons.Default.CheckCircle, null,
                                                    Modifier.size(18.dp), tint = KrmTheme.success)
                                                // weight(1f) lets this text take the free width,
                                                // pushing the weekly hours label to the row's end.
                                                Text("Vos heures sont à jour ✓", Modifier.weight(1f),
                                                    color = KrmTheme.Gray.g800,
                                                    style = KrmTheme.font(14, FontWeight.Medium))
                                                // The weekly label is dropped when ts is null or
                                                // thisWeekHours is null, leaving only the icon and
                                                // message.
                                                ts?.thisWeekHours?.let {
                                                    Text("${fmtHours(it)} cette semaine",
                                                        color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                                }
                                            }
                                        }
                                    }
