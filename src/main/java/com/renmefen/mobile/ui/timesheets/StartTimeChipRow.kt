package com.renmefen.mobile.ui.timesheets

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Start-time chip. When the range is editable, a tap opens the time picker; the picked time
 *  becomes the new start, marks the range as touched and recomputes the hours. */
internal class StartTimeChipRow(
    private val timeFmt: DateTimeFormatter,
    private val rangeEd: Boolean,
    private val context: Context,
    private val start: MutableState<LocalTime>,
    private val rangeTouched: MutableState<Boolean>,
    private val end: MutableState<LocalTime>,
    private val hours: MutableState<Double>,
) {
    @Composable
    fun RowScope.Content() {
        val label = start.value.format(timeFmt)
        // The handler is rebuilt only when rangeEd or context changes. The states are read when
        // the chip is tapped, not frozen at composition. With rangeEd false a tap does nothing,
        // but the start time still shows.
        val onClick = remember(rangeEd, context) {
            {
                if (rangeEd) {
                    // The picker opens on the start as it is at tap time. Start is assigned before
                    // recomputeFromRange so the hours use the picked time.
                    pickTime(context, start.value) { start.value = it; rangeTouched.value = true; recomputeFromRange(start, end, hours) }
                }
            }
        }
        TimeChip(label, onClick)
    }
}
