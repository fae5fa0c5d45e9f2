/*
 * Draws a 28 dp add icon whose tint reflects whether the free-typed address field has content, and
 * it only reads `freeEmail`.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
fun AddRecipientIcon(
    primary: Color,
    freeEmail: MutableState<String>
) {
    Icon(
        Icons.Filled.AddCircle,
        contentDescription = "Ajouter",
        modifier = Modifier.size(28.dp),
        tint = if (freeEmail.value.isNotBlank()) primary else KrmTheme.Gray.g300
    )
}
