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
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Contenu de la carte "Changer de gestionnaire" du formulaire d'affaire : liste des
 * gestionnaires suggérés (8 au plus). Au clic, le gestionnaire choisi est retenu dans
 * [manager] et le mode de changement est refermé.
 */
data class ManagerHitsCardContent(
    private val managerHits: MutableState<List<AUserHit>>,
    private val manager: MutableState<Pair<Long, String>?>,
    private val changingManager: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Only the first eight hits are shown. The divider check below uses this truncated list,
        // so no divider follows the eighth row.
        val hits = managerHits.value.take(8)
        // Rows show name, then text, then email. The stored label skips email, so a hit with only
        // an email is kept as "Utilisateur #id". A click also closes the changing mode.
        hits.forEachIndexed { i, hit ->
            Text(
                hit.name ?: hit.text ?: hit.email ?: "Utilisateur #${hit.id}",
                style = KrmTheme.font(14, FontWeight.Medium),
                color = KrmTheme.Gray.g900,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { manager.value = hit.id to (hit.name ?: hit.text ?: "Utilisateur #${hit.id}"); changingManager.value = false }
                    .padding(horizontal = 12.dp, vertical = 10.dp))
            // Dividers go only between rows, with none after the last one. An empty list draws
            // nothing.
            if (i < hits.lastIndex) KrmDivider(indent = 12.dp)
        }
    }
}
