package com.renmefen.mobile.ui.tickets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
// A pick-sheet row label: primary color when selected, else gray 900.
@Composable
internal fun TicketEditSheetPickRowLabel(key: String, value: String, label: String) {
    // Selection is an exact, case-sensitive match of the row key against the current value.
    Text(
        text = label,
        style = KrmTheme.bodyFont,
        color = if (key == value) krmPrimary else KrmTheme.Gray.g900,
    )
}
