package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Contenu de la carte "Changer de client" du formulaire d'affaire : liste des clients
 * suggérés (8 au plus), libellés "nom · ville" ou "Client #id" à défaut. Au clic, le
 * client choisi est retenu dans [customer].
 */
data class CustomerHitsCardContent(
    private val hits: MutableState<List<DocCustomerHit>>,
    private val customer: MutableState<DocCustomerHit?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // At most eight suggestions are shown, and the divider check relies on this truncated
        // list.
        val list = hits.value.take(8)
        // Name and city are joined, skipping nulls. For example, "Dupont" and "Lyon" give "Dupont
        // · Lyon", and "Dupont" with no city gives "Dupont". A blank result falls back to "Client
        // #id".
        list.forEachIndexed { i, hit ->
            Text(listOfNotNull(hit.name, hit.city).joinToString(" · ").ifBlank { "Client #${hit.id}" },
                style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { customer.value = hit }
                    .padding(horizontal = 12.dp, vertical = 10.dp))
            // Dividers separate rows and are never drawn after the last one.
            if (i < list.lastIndex) KrmDivider(indent = 12.dp)
        }
    }
}
