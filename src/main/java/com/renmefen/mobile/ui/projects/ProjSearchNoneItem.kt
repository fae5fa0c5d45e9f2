/*
 * Renders the picker's "none" row in a LazyColumn: a full-width clickable label followed by a
 * divider. The callbacks and label are captured once in the constructor, and the instance is then
 * invoked as a composable inside a lazy item scope.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

/** Ligne [noneLabel] : appelle onNone, puis ferme le dialogue. */
internal class ProjSearchNoneItem(private val onNone: () -> Unit, private val onDismiss: () -> Unit, private val noneLabel: String) {
    /**
     * The composable operator lets the instance be called like a function from a lazy list item.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Clickable comes before padding, so the touch area includes the padding. A tap reports
        // onNone before onDismiss closes the dialog.
        Text(
            noneLabel,
            Modifier
                .fillMaxWidth()
                .clickable { onNone(); onDismiss() }
                .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
            color = KrmTheme.Gray.g600,
            style = KrmTheme.font(size = 14.5, weight = FontWeight.Medium),
        )
        // Divider under the row, built from the theme spacing.
        KrmDivider(Modifier, KrmTheme.spacing)
    }
}
