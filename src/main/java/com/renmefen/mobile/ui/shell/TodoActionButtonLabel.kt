package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.TodoActionButtonLabel(
    busy: Boolean, tint: Color, action: TodoAction,
) {
    // The spinner replaces the text rather than sitting beside it, and a null label falls back to
    // a fixed text.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = tint,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            action.label ?: "Confirmer",
            color = tint,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
