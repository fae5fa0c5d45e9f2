/*
 * Renders the pricing link card in a lazy list. Tapping it navigates to the
 * appels_offres/{uuid}/chiffrage route, and the subtitle gains a read-only suffix when canUpdate
 * is false.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

/** Chiffrage — signalé en lecture seule sans droit de mise à jour. */
internal class ChiffrageLinkItem(
    private val primary: Color,
    private val canUpdate: Boolean,
    private val nav: NavController,
    private val uuid: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        run {
            // Keyed on nav and uuid, so recomposition reuses the same lambda and it is rebuilt
            // only when the destination changes; the trailing Unit makes the lambda's type () ->
            // Unit.
            val onClick = remember(nav, uuid) {
                { nav.navigate("appels_offres/$uuid/chiffrage"); Unit }
            }
            AoLinkCard(
                icon = Icons.Filled.TableChart,
                color = primary,
                title = "Chiffrage",
                subtitle = if (canUpdate) "Prix de vente, débours\u00e9, marge et lignes"
                else "Prix de vente, débours\u00e9, marge et lignes — lecture seule",
                onClick = onClick,
            )
        }
    }

}
