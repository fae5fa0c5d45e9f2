/*
 * Shows the draft's body as plain text, or an empty line when it has none.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.KrmTheme.bodyFont

@Composable
internal fun ColumnScope.DraftSheetBodyContent(x: MailDraftDetail) {
    Text(x.bodyText ?: "", color = Gray.g800, style = bodyFont)
}
