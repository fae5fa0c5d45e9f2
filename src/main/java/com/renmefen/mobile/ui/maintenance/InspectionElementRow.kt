/*
 * Renders one clickable summary row for an inspection element in the maintenance inspection list.
 * It derives its counters and status dot colour only from the results grouped under that element,
 * so callers must pass the matching group. Tapping anywhere on the row invokes the supplied
 * callback.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Une ligne element : puce de statut + compteurs (renseignes/total, non conformes) + chevron. */
@Composable
internal fun InspectionElementRow(
    el: InspectionElementDto?,
    group: List<InspectionResultDto>,
    onClick: () -> Unit,
) {
    // An empty group gives 0/0 and a success dot, since neither the non-conform test nor the
    // answered < total test can fire.
    val total = group.size
    // A result counts as answered when its status is final, or when its checkpoint is
    // measurement-only and has a numeric value, whatever the status. For example, two conform
    // results, one measurement-only result with a value but no final status, and one unanswered
    // result give 3/4.
    val answered = group.count {
        it.status in setOf("conform", "non_conform", "not_applicable") ||
            (it.checkpoint?.measurementOnly == true && it.numericValue != null)
    }
    val nonConform = group.count { it.status == "non_conform" }
    // Non-conformity outranks missing answers, so 2/4 with one non_conform shows danger. Warning
    // appears only with zero non-conform results.
    val dotColor = when {
        nonConform > 0 -> KrmTheme.danger
        answered < total -> KrmTheme.warning
        else -> KrmTheme.success
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(dotColor))
        Icon(Icons.Filled.Layers, null, tint = KrmTheme.Gray.g400, modifier = Modifier.size(20.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A null element, or one with a blank name, falls back to the general checkpoints
            // label. The code suffix is added only when it is not blank.
            Text(
                (el?.name?.takeIf { it.isNotBlank() } ?: "Points de contrôle généraux") +
                    (el?.code?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The non-conform suffix and the danger colour both appear only when the count is
            // above zero.
            Text(
                "$answered/$total point(s) renseigné(s)" +
                    if (nonConform > 0) " · $nonConform non conforme(s)" else "",
                style = KrmTheme.captionFont,
                color = if (nonConform > 0) KrmTheme.danger else KrmTheme.Gray.g500,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300, modifier = Modifier.size(20.dp))
    }
}
