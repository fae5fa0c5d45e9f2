/*
 * Renders the end time as a chip labelled via timeFmt; start, end, hours and rangeTouched are
 * caller-owned states, so a picked time updates them for every reader.
 */
package com.renmefen.mobile.ui.timesheets

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** End-time chip; works like the start-time chip but edits the end of the range. */
internal class EndTimeChipRow(
    private val timeFmt: DateTimeFormatter,
    private val rangeEd: Boolean,
    private val context: Context,
    private val end: MutableState<LocalTime>,
    private val rangeTouched: MutableState<Boolean>,
    private val start: MutableState<LocalTime>,
    private val hours: MutableState<Double>,
) {
    @Composable
    fun RowScope.Content() {
        val label = end.value.format(timeFmt)
        // Rebuilt only when rangeEd or context changes; end.value is read at tap time, so the
        // picker opens on the current end.
        val onClick = remember(rangeEd, context) {
            {
                if (rangeEd) {
                    // end is assigned before recomputeFromRange so hours are derived from the
                    // newly picked end.
                    pickTime(context, end.value) { end.value = it; rangeTouched.value = true; recomputeFromRange(start, end, hours) }
                }
            }
        }
        TimeChip(label, onClick)
    }
}
