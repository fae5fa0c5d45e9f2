/*
 * Draws each leave request as a row with a colour dot, its type, a date range, a status badge and,
 * where allowed, Approve and Reject buttons. The buttons never decide anything themselves: they
 * put the chosen request and true (approve) or false (reject) into the caller-owned deciding
 * state. Both buttons are disabled while busy holds a value. Reject also clears the shared reason
 * and reasonError states before it sets deciding.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
private fun ColumnScope.EmployeeLeaveRequestsContent(
    leaves: List<LeaveRequest>,
    canDecide: Boolean,
    primary: Color,
    deciding: MutableState<Pair<LeaveRequest, Boolean>?>,
    busy: MutableState<Long?>,
    reason: MutableState<String>,
    reasonError: MutableState<String?>,
) {
    leaves.forEachIndexed { index, leave ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // If the colour string cannot be parsed, parseColor throws, and runCatching turns
                // that failure into the primary colour, so a bad value never breaks the list.
                val accent = runCatching { Color(android.graphics.Color.parseColor(leave.color)) }.getOrDefault(primary)
                Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(accent))
                Column(modifier = Modifier.weight(1f)) {
                    Text(leave.type ?: "Congé", color = KrmTheme.Gray.g900,
                        style = KrmTheme.font(14, FontWeight.SemiBold))
                    // listOfNotNull drops each missing part, so the text shrinks gracefully: with
                    // no end date it reads "du <start> <days> j", and with nothing known it is an
                    // empty string.
                    val range = listOfNotNull(
                        docFmtDate(leave.startDate)?.let { "du $it" },
                        docFmtDate(leave.endDate)?.let { "au $it" },
                        leave.days?.let { "${fmtDays(it)} j" },
                    ).joinToString(" ")
                    Text(range, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                }
                // The badge falls back to the raw status code when the request has no label for
                // it.
                KrmBadge(leave.status, leave.statusLabel ?: leave.status, domain = "leave_status",
                    key = leaveStatusKey(leave.status))
            }
            // Approve / Reject actions, each shown only when the request allows it.
            val canApprove = leave.canApprove(canDecide)
            val canReject = leave.canReject(canDecide)
            // When neither action applies, the whole button row is left out, so no empty spacing
            // is added under the request.
            if (canApprove || canReject) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    if (canApprove) {
                        // remember(leave) keeps one lambda per request across recompositions;
                        // approving only records the request with true and leaves the rest to
                        // whoever watches deciding.
                        TextButton(onClick = remember(leave) { { deciding.value = leave to true } },
                            enabled = busy.value == null) {
                            Text("Approuver", color = KrmTheme.success,
                                fontFamily = KrmTheme.fontFamily, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    if (canReject) {
                        TextButton(onClick = remember(leave) {
                            {
                                // The reason and its error are reset before deciding changes, so
                                // text typed for an earlier rejection is not carried over to this
                                // request.
                                reason.value = ""; reasonError.value = null; deciding.value = leave to false
                            }
                        }, enabled = busy.value == null) {
                            Text("Rejeter", color = KrmTheme.danger,
                                fontFamily = KrmTheme.fontFamily, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // Dividers go only between items, never after the last; an empty list draws nothing.
        if (index < leaves.lastIndex) KrmDivider(indent = 34.dp)
    }
}
