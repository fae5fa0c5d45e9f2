/*
 * Renders one tappable row per module, in list order. Each row shows the module's icon and title
 * with a chevron, and a tap navigates to the route equal to the module's id. The class implements
 * the composable function type that takes a ColumnScope, so a holder can invoke it inside a
 * column. The rows and dividers are emitted straight into the caller's layout, with no container
 * of their own.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Les routes "Modules" de l'onglet Plus, séparées par un diviseur.
 */
internal class MoreModuleItems(
    private val modules: List<KrmModule>,
    private val nav: NavController,
    private val primary: Color,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // The module id is passed to navigate as the route string, so each id has to name a
        // destination known to the NavController. An empty module list emits nothing, not even a
        // divider.
        modules.forEachIndexed { index, module ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.navigate(module.id) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    imageVector = module.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = primary,
                )
                Text(
                    text = module.title,
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.bodyFont,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = KrmTheme.Gray.g300,
                )
            }
            // Dividers go only between rows, so three modules give two dividers and a single
            // module gives none. The 46 dp indent equals the 14 dp start padding plus the 20 dp
            // icon plus the 12 dp spacing, so each divider starts under the title text.
            if (index < modules.lastIndex) {
                KrmDivider(indent = 46.dp)
            }
        }
    }

}
