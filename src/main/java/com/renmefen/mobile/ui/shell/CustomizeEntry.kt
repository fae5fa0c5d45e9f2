/*
 * Draws one tappable row that opens the customization screen. The row holds a tinted icon, a
 * two-line label and a trailing chevron, and a tap anywhere on it navigates to the "customize"
 * route. The class implements the composable function type that takes a ColumnScope, so a caller
 * can keep an instance and invoke it like a composable lambda inside a column. The subtitle is
 * read from the store's layout each time the row is composed.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * L'entrée "Personnaliser mon appli" : sous-titre selon l'état du layout —
 * "Personnalisé" si le layout est personnalisé, sinon "Défauts de
 * l'organisation".
 */
internal class CustomizeEntry(
    private val nav: NavController,
    private val primary: Color,
    private val store: AuthStore,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // clickable comes before padding, so the 14 by 12 dp padding lies inside the touch target
        // and the whole padded row responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { nav.navigate("customize") }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Tune,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = primary,
            )
            // weight(1f) gives the label column all the width left over after the two icons, which
            // pushes the chevron to the right edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = "Personnaliser mon appli",
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.bodyFont,
                )
                // The safe call compared with true treats a missing layout the same as a
                // non-custom one, so both show the organization-defaults subtitle. Only isCustom
                // equal to true shows the custom label.
                Text(
                    text = if (store.layout?.isCustom == true) {
                        "Personnalisé"
                    } else {
                        "Défauts de l'organisation"
                    },
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.captionFont,
                )
            }
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = KrmTheme.Gray.g300,
            )
        }
    }

}
