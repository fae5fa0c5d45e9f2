/*
 * Shows a search field and a scan button in one row. Both write to the same query state, and scan
 * failures go to the shared error state.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmScanButton
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme

/** Détail contrat : barre de recherche des éléments et bouton de scan. */
class ContractSearchItem(
    private val query: MutableState<String>,
    private val error: MutableState<String?>
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.padding(start = KrmTheme.spacing, top = KrmTheme.spacing, end = 4.dp, bottom = KrmTheme.spacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight(1f), the search bar takes the width left over after the scan button.
            KrmSearchBar(query.value, { query.value = it }, modifier = Modifier.weight(1f), placeholder = "Nom, code, type…")
            // A scanned code keeps only the text after its last "/scan/", so "site/scan/EL-7"
            // becomes "EL-7". A code without "/scan/" is used whole.
            KrmScanButton(
                onCode = { q: String -> query.value = q.substringAfterLast("/scan/") },
                onError = { message: String -> error.value = message }
            )
        }
    }
}
