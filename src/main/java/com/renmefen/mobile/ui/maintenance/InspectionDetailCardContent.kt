/*
 * Draws the top of an inspection detail card inside a parent column: a title with the passage
 * number and date, a contract subtitle that can be tapped, a progress line, a status badge, a
 * progress bar and four count tiles. The caller passes total, answered and non-conform counts. The
 * conform and not-applicable counts come from the results held in resultsState.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * ColumnScope receiver lets the progress bar and rows sit in the caller's column, and the weight
 * modifiers below rely on the Row and Column scopes.
 */
@Composable()
internal fun ColumnScope.InspectionDetailCardContent(
    total: Int,
    answered: Int,
    nonConform: Int,
    primary: Color,
    dto: InspectionDetailDto,
    nav: NavController,
    resultsState: MutableState<List<InspectionResultDto>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Passage 3 gives "Passage 3 · " plus the formatted date, a null number gives "Passage du
        // " instead, and a date that formats to null shows "—".
        Text(text = "${(dto.passageNumber?.let { number ->
          "Passage ${number} · "
        } ?: "Passage du ")}${fmtDate(dto.scheduledDate) ?: "—"}", color = KrmTheme.Gray.g900, style = KrmTheme.headingFont)
        // Contract, customer and site, joined; omitted when all are missing.
        val subtitle = listOfNotNull(dto.contract?.name ?: dto.contract?.reference, dto.customer?.name, dto.contract?.customerSite).joinToString(" · ").takeIf { it.isNotBlank() }
        if (subtitle != null) {
          // Only a contract with a uuid gets the primary colour and a click that opens its
          // contract route; otherwise the text is grey and does nothing.
          Text(text = subtitle, color = if (dto.contract?.uuid == null) KrmTheme.Gray.g500 else primary, style = KrmTheme.captionFont, maxLines = 2, modifier = Modifier.then(if (dto.contract?.uuid != null) Modifier.clickable { nav.navigate("maintenance/contract/${dto.contract!!.uuid}") } else Modifier))
        }
        // answered 7, total 10, nonConform 2 reads "7/10 point(s) renseigné(s) · 2 non
        // conforme(s)"; the suffix is dropped at zero.
        Text(text = "${answered}/${total} point(s) renseigné(s)${if (nonConform > 0) " · ${nonConform} non conforme(s)" else ""}", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
      }
      KrmBadge(dto.status, scheduleStatusLabel(dto.status), domain = "inspection_schedule_status")
    }
    // The zero guard avoids dividing by zero; 7 of 10 gives 0.7.
    val pct = if (total > 0) answered.toFloat() / total.toFloat() else 0.0f
    LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(6.dp).clip(CircleShape), color = if (nonConform > 0) KrmTheme.warning else primary, trackColor = KrmTheme.Gray.g100)
    // Reading the state value during composition makes these counts recompose when the results
    // list changes.
    val results = resultsState.value
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
      Stat(label = "Conformes", value = results.count { result ->
        result.status == "conform"
      }.toString(), color = KrmTheme.success, modifier = Modifier.weight(1f))
      Stat(label = "Non conf.", value = nonConform.toString(), color = KrmTheme.danger, modifier = Modifier.weight(1f))
      Stat(label = "Sans objet", value = results.count { result ->
        result.status == "not_applicable"
      }.toString(), color = KrmTheme.Gray.g500, modifier = Modifier.weight(1f))
      // 10 total minus 7 answered shows 3; the value is negative if answered exceeds total.
      Stat(label = "À faire", value = (total - answered).toString(), color = KrmTheme.warning, modifier = Modifier.weight(1f))
    }
}
