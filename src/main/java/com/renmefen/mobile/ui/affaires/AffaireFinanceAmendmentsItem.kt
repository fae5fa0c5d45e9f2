/*
 * Renders the amendments header row inside a lazy list: a label stretching across the row and,
 * only when amendmentAdd is true, a "+" button whose press just sets the shared addingAmendment
 * flag for whatever observes it.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.documents.docFmtMoney

@Composable
fun LazyItemScope.AffaireFinanceAmendmentsItem(amendmentAdd: Boolean, amendments: MutableState<Amendments?>, addingAmendment: MutableState<Boolean>) {
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the label all space the button leaves, keeping "+" at the row's right
        // end.
        val modifier: Modifier =
            Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 0.dp)
        // Section header, with the accepted total when one is known
        KrmSectionLabel(
            "Avenants", modifier, amendments.value?.totalAccepted?.let {
                "acceptés ${docFmtMoney(it, "EUR")} HT"
            },
        )

        if (amendmentAdd) {
            // Only ever sets the flag to true; this row never resets it.
            TextButton(onClick = {
                addingAmendment.value = true
            }) {
                Text("+")
            }
        }
    }
}
