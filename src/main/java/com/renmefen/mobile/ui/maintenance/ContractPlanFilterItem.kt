/*
 * Renders a horizontally scrolling row of plan filter chips for a lazy list, storing the chosen
 * plan code in a MutableState shared with the caller. A null value means no plan filter. Each pair
 * gives the code that is stored and the label that is shown.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.theme.KrmTheme

/** Détail contrat : filtre plan d'entretien — Maintenance & Inspection. */
class ContractPlanFilterItem(
    private val plans: List<Pair<String, String>>,
    private val selectedPlan: MutableState<String?>
) {

    /**
     * Declared as an operator extension on LazyItemScope, so it can only be invoked with a lazy
     * list item scope as receiver.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This chip is shown as selected only while selectedPlan is null, and clicking it
                // clears the filter.
                KrmChip(
                    "Tous les plans",
                    selectedPlan.value == null,
                    onClick = { selectedPlan.value = null }
                )
                // Each pair is destructured as (code, label), and selection compares codes, not
                // labels. For example, with ("M", "Maintenance"), a click stores "M" and that chip
                // alone turns selected unless another pair repeats "M".
                plans.forEach { (code, label) ->
                    KrmChip(
                        label,
                        selectedPlan.value == code,
                        onClick = { selectedPlan.value = code }
                    )
                }
            }
    }
}
