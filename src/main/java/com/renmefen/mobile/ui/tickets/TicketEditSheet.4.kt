package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlin.Pair

/**
 * A tappable row that opens a dropdown of fixed options on tap.
 * [value] is the stored key; [options] maps key → the label shown.
 * [fallback] is rendered for a non-null key that matches no option, when provided.
 */
@Composable
fun PickRow(
    label: String,
    value: String?,
    options: List<Pair<String, String>>,
    allowNone: Boolean,
    fallback: String? = null,
    enabled: Boolean = true,
    onPick: (String?) -> Unit,
) {
    // This uses remember, not rememberSaveable, so an open menu closes on configuration change.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(KrmTheme.radiusControl)
    // Wrapping both in a Box anchors the DropdownMenu to the row, so it opens at the row's
    // position.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(KrmTheme.cardBackground)
                .border(1.dp, KrmTheme.border, shape)
                .clickable(enabled = enabled) { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                style = KrmTheme.font(size = 13, weight = FontWeight.Medium),
                color = KrmTheme.Gray.g500,
                modifier = Modifier.width(96.dp),
            )
            // Resolution order: the first option whose key equals value, else fallback when value
            // is non-null, else the raw key, else "—" for null. With value "x" matching no option,
            // fallback "Other" shows "Other", and a null fallback shows "x". A null value always
            // shows "—", even when a fallback is given.
            val selectedLabel = options.firstOrNull { it.first == value }?.second
                ?: fallback.takeIf { value != null }
                ?: value
                ?: "—"

            // weight(1f) takes the width left after the label and icon, and ellipsis keeps long
            // labels from pushing the icon out.
            Text(
                text = selectedLabel,
                style = KrmTheme.bodyFont,
                color = if (enabled) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (enabled) {
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    tint = KrmTheme.Gray.g400,
                )
            }
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = KrmTheme.cardBackground,
        ) {
            // The "—" entry reports null and is the only way to clear the value. It mirrors the
            // "—" shown for a null value.
            if (allowNone) {
                DropdownMenuItem(
                    text = { Text("—") },
                    onClick = {
                        open = false
                        onPick(null)
                    },
                )
            }
            // Only an item whose key equals value is drawn dark. If value matches no option, every
            // item stays muted.
            options.forEach { (key, text) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = text,
                            color = if (key == value) KrmTheme.Gray.g900 else KrmTheme.Gray.textMuted,
                        )
                    },
                    onClick = {
                        open = false
                        onPick(key)
                    },
                )
            }
        }
    }
}
