/*
 * Shows the selected customer as one row: a business icon, the name with an optional city below,
 * and a button that clears the selection. Data is read from picked, while the only write goes to
 * the shared customer state, which the button sets to null.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Carte client sélectionné. */
@Composable
internal fun ColumnScope.CustomerCardContent(
    picked: DocCustomerHit,
    customer: MutableState<DocCustomerHit?>,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The null content description marks the icon as decorative for accessibility services.
        Icon(Icons.Filled.Business, null, Modifier.size(20.dp), krmPrimary)
        // Weight takes the width left by the icon and button, so a long name is ellipsized rather
        // than crowding out the button.
        Column(Modifier.weight(1f)) {
            Text(
                picked.name ?: "Client",
                color = KrmTheme.Gray.g900,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = KrmTheme.font(15, FontWeight.SemiBold),
            )
            // A null or blank city, such as "  ", adds no second line.
            picked.city?.takeIf(String::isNotBlank)?.let {
                Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
            }
        }
        TextButton(onClick = { customer.value = null }) { Text("Changer") }
    }
}
