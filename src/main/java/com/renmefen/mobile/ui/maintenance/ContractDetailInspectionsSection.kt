/*
 * Renders the inspections section of a contract detail list item from states filled elsewhere. An
 * error message takes priority, a loader shows while the list is still null, an empty notice
 * follows, and otherwise at most four schedule rows appear, each opening its own inspection, plus
 * a link to the full list.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
fun LazyItemScope.ContractDetailInspectionsSection(
    schedules: MutableState<List<InspectionScheduleDto>?>,
    nav: NavController,
    uuid: String,
    schedulesError: MutableState<String?>,
) {
    val sch = schedules.value
    // Counts only schedules whose status equals "completed"; while the list is null the subtitle
    // is null too, so no "x/y" count appears before loading.
    val schDone = sch?.count { it.status == "completed" } ?: 0
    Section(
        "Inspections",
        subtitle = sch?.let { "$schDone/${it.size} terminée(s)" },
    ) {
        when {
            schedulesError.value != null -> Text(
                schedulesError.value!!, Modifier.padding(14.dp),
                color = KrmTheme.danger, style = KrmTheme.captionFont,
            )
            sch == null -> KrmLoading()
            sch.isEmpty() -> Text(
                "Aucune inspection planifiée.", Modifier.padding(14.dp),
                color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont,
            )
            else -> {
                val preview = sch.take(4)
                preview.forEachIndexed { i, s ->
                    ScheduleRow(s, onClick = { nav.navigate("maintenance/inspection/${s.uuid}") })
                    // Adds a divider after every row but the last, or after the last as well when
                    // a "more" line follows; for example, 6 schedules give 4 dividers, while 3
                    // schedules give 2.
                    if (i < preview.lastIndex || sch.size > preview.size)
                        KrmDivider(indent = 62.dp)
                }
                // Shown only when more than four schedules exist, linking to this contract's full
                // inspection list by its uuid.
                if (sch.size > preview.size)
                    MoreLine(
                        "Voir les ${sch.size} passages",
                        onClick = { nav.navigate("maintenance/contract/$uuid/inspections") },
                    )
            }
        }
    }
}
