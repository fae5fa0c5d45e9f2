/*
 * Renders one inspection result's editing controls inside a caller's column, reading and writing
 * snapshot maps that the caller owns, so every edit recomposes anything else observing those maps.
 * Result-level choices (report visibility and highlight) are keyed by the result id, and
 * photo-level choices (rotation, size, highlight and hidden) are keyed by each photo id. Toggles
 * remove a map entry rather than storing a neutral value, so an absent key means the default. A
 * single shared expanded-id state decides which result's photo list is open.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
// Inner column content of an inspection result card: the title row with its
// visibility caption and switch, the highlight swatches, and a "Photos (N)"
// toggle that expands the per-photo editor (rotate / size / highlight / hide).
private class InspectionResultCardContent(
    private val res: InspectionResultDto,
    private val hidden: Boolean,
    private val hiddenResults: SnapshotStateMap<Long, Boolean>,
    private val resultHighlights: SnapshotStateMap<Long, String?>,
    private val expandedPhotosOf: MutableState<Long?>,
    private val photoRotation: SnapshotStateMap<Long, Int>,
    private val photoSize: SnapshotStateMap<Long, String>,
    private val photoHighlight: SnapshotStateMap<Long, String>,
    private val photoHidden: SnapshotStateMap<Long, Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title column all the width left over, which keeps the switch at
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    res.title,
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(14, FontWeight.SemiBold)
                )
                Text(
                    if (hidden) "Masqué dans le rapport" else "Visible dans le rapport",
                    color = if (hidden) KrmTheme.Gray.textMuted else KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont
                )
            }
            // The switch shows visibility, so it is the inverse of hidden, and switching it off
            // stores true under the result id. The caption comes from the hidden parameter rather
            // than the map, so it changes only when the caller passes a new value.
            Switch(
                checked = !hidden,
                onCheckedChange = { v -> hiddenResults[res.id] = !v },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = krmPrimary)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            HighlightSwatches.forEach { sw ->
                HighlightDot(sw, resultHighlights[res.id] == sw) {
                    // Tapping the active swatch removes the entry, which clears the highlight,
                    // while tapping another swatch replaces it, so each result has at most one
                    // selected swatch.
                    if (resultHighlights[res.id] == sw) resultHighlights.remove(res.id) else resultHighlights[res.id] = sw
                }
            }
        }
        // A null photo list counts as empty, which hides the photos toggle entirely.
        val resPhotos = res.photos.orEmpty()
        if (resPhotos.isNotEmpty()) {
            // The list is open only when the shared id equals this result. A click sets the id to
            // this result or back to null; for example, if card 7 is open and card 9 is tapped,
            // the value becomes 9 and card 7 collapses.
            val isOpen = expandedPhotosOf.value == res.id
            Text(
                (if (isOpen) "▾ " else "▸ ") + "Photos (${resPhotos.size})",
                color = krmPrimary,
                style = KrmTheme.font(13, FontWeight.Medium),
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clickable { expandedPhotosOf.value = if (isOpen) null else res.id }
            )
            if (isOpen) {
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Photos with a null id are skipped because every editor map is keyed by id.
                    // Missing entries fall back to rotation 0, size medium, no highlight and
                    // visible. A null or repeated highlight clears it, and hiding toggles between
                    // true and no entry.
                    resPhotos.forEach { p ->
                        p.id?.let { pid ->
                            PhotoEditorRow(
                                caption = p.caption,
                                rotation = photoRotation[pid] ?: 0,
                                size = photoSize[pid] ?: "medium",
                                highlight = photoHighlight[pid],
                                photoHidden = photoHidden[pid] == true,
                                onRotate = { photoRotation[pid] = it },
                                onSize = { photoSize[pid] = it },
                                onHighlight = { hl ->
                                    if (hl == null || photoHighlight[pid] == hl) photoHighlight.remove(pid)
                                    else photoHighlight[pid] = hl
                                },
                                onToggleHidden = {
                                    if (photoHidden[pid] == true) photoHidden.remove(pid) else photoHidden[pid] = true
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
