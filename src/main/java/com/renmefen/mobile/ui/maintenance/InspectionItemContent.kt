/*
 * Shows the extra details of one inspection element inside a lazy list item. It adds an optional
 * caption with the element's code and, when the element belongs to a plan, a full-width button
 * that opens that plan.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun LazyItemScope.InspectionItemContent(nav: NavController, el: InspectionElementDto) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null or blank code shows no caption at all.
        el.code?.takeIf { it.isNotBlank() }?.let { Text("Code : $it", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        // When planUuid is null, no button is shown. With plan "p1" and uuid "e7" the route is
        // maintenance/plan/p1/open/e7. Without a uuid the route is maintenance/plan/p1.
        el.planUuid?.let { plan ->
            KrmSecondaryButton(
                "Voir sur le plan",
                Modifier.fillMaxWidth(),
                Icons.Filled.Map,
            ) { nav.navigate(if (el.uuid != null) "maintenance/plan/$plan/open/${el.uuid}" else "maintenance/plan/$plan") }
        }
    }
}
