/*
 * Draws one compact choice chip whose fill, border and text colour switch on the caller's selected
 * flag. The chip keeps no state of its own, so the caller must change selected inside onClick for
 * the highlight to move.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

/** Selectable single-line choice chip announced as a radio button. */
@Composable
fun FieldChoiceChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same accent fills and outlines a selected chip, so its border blends into the fill.
    val accent = krmPrimary
    // One shape feeds both clip and border, so fill and outline share the same rounded corners.
    val shape = RoundedCornerShape(KrmTheme.radiusControl)
    // Clip precedes background so the fill stays inside the corners, and padding comes last so the
    // whole chip is tappable.
    Box(
        modifier = modifier
            .heightIn(min = KrmTheme.minTouchTarget)
            .clip(shape)
            .background(if (selected) accent else KrmTheme.cardBackground)
            .border(1.dp, if (selected) accent else KrmTheme.border, shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line with an ellipsis keeps long labels from making the chip taller.
        Text(
            label,
            style = KrmTheme.font(13.5, FontWeight.SemiBold),
            color = if (selected) Color.White else KrmTheme.Gray.g700,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
