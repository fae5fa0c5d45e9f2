/*
 * Shows a "Voir tout" link that calls nav.navigate on a fixed route instead of going through
 * navigateTab.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/** HR pending list → expenses review queue. */
@Composable
internal fun HrPendingSeeAllLink(nav: NavController) {
    // Kept across recompositions until nav changes.
    val goExpensesReview = remember(nav) { { nav.navigate("expenses_review") } as () -> Unit }
    AddLink("Voir tout", goExpensesReview)
}
