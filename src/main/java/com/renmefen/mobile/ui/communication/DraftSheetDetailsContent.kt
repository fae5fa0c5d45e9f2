/*
 * Lays out a draft's header: recipient, optional copy line, a line of details joined by " · ", and
 * an optional review note in the warning colour.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.KrmTheme.captionFont

@Composable
internal fun ColumnScope.DraftSheetDetailsContent(x: MailDraftDetail) {
    // Missing parts are dropped: a name alone prints just the name, an address alone prints it in
    // angle brackets, and neither leaves "À : ".
    Text(
        "À : ${
            listOfNotNull(
                x.toName,
                x.toAddress?.let { "<$it>" },
            ).joinToString(" ")
        }",
        color = Gray.g900,
        style = KrmTheme.font(14, FontWeight.Medium),
    )
    // A null or blank copy field hides the whole line.
    x.cc?.takeIf { it.isNotBlank() }?.let { cc ->
        Text("Copie : $cc", color = Gray.g600, style = captionFont)
    }
    // For example, with a blank reason and no creation time, only the status label remains.
    Text(
        listOfNotNull(
            x.reason?.takeIf { it.isNotBlank() },
            draftStatusLabel(x.status),
            x.createdAt?.let { relativeTime(it) },
        ).joinToString(" · "),
        color = Gray.g500,
        style = captionFont,
    )
    x.reviewNote?.takeIf { it.isNotBlank() }?.let { note ->
        Text("Note : $note", color = KrmTheme.warning, style = captionFont)
    }
}
