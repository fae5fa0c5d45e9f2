package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

// Loose e-mail check: something@something.something, no spaces and a single '@'.
val docEmailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Sheet header with the title at the start and a close button at the end that calls onCancel.
 */
@Composable
fun DocSheetHeader(title: String, onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the title all width left after the close button is measured, so the
        // button stays at the trailing edge and a long title wraps instead of pushing it out of
        // the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = KrmTheme.Gray.g900,
            style = KrmTheme.font(17, FontWeight.Bold),
        )
        IconButton(onClick = onCancel) {
            Icon(
                Icons.Filled.Close,
                "Chiudi",
                Modifier.size(18.dp),
            )
        }
    }
}
