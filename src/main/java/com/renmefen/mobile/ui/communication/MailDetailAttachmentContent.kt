/*
 * Renders a mail's attachments as a list of rows, each with an icon, the name, a type and size
 * caption, and a status note. A row is tappable unless its attachment is blocked. A tap passes the
 * attachment, the coroutine scope, the repository and the error and viewing states to
 * openAttachment.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.appelsoffres.fmtBytes
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a tap needs, so the composable takes only the column scope. errorState and
 * viewingState are passed on unchanged to openAttachment.
 */
internal class MailDetailAttachmentContent(
    private val atts: List<MailAttachment>,
    private val scope: CoroutineScope,
    private val gedRepo: GedRepository,
    private val errorState: MutableState<String?>,
    private val viewingState: MutableState<GedFile?>,
    private val primary: Color,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val atts = atts
        // The click test is blocked == true, so a null blocked flag counts as not blocked. Such a
        // row stays tappable even when mediaUuid is null.
        atts.forEachIndexed { i, a ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (a.blocked == true) Modifier else Modifier.clickable { openAttachment(scope, errorState, gedRepo, viewingState, a) })
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The accent tint marks only rows that have media and are not blocked; every other
                // row gets the gray icon.
                Icon(Icons.Filled.AttachFile, null, Modifier.size(20.dp), tint = if (a.mediaUuid != null && a.blocked != true) primary else KrmTheme.Gray.g300)
                Column(Modifier.weight(1f)) {
                    Text(a.name ?: "Pièce jointe", style = KrmTheme.font(14, FontWeight.Medium), color = KrmTheme.Gray.g900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // listOfNotNull drops a null mime, so the caption then shows only the size
                    // text, without a leading separator.
                    Text(listOfNotNull(a.mime, fmtBytes(a.size)).joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1)
                }
                // Status note shown beside the name column
                if (a.blocked == true) Text("bloquée (analyse de sécurité)", style = KrmTheme.font(11), color = KrmTheme.danger)
                else if (a.mediaUuid == null) Text("non consultable", style = KrmTheme.font(11), color = KrmTheme.Gray.textMuted)
            }
            // Dividers go only between rows, so three attachments give two dividers. The 46 dp
            // indent is 14 dp padding plus the 20 dp icon plus 12 dp spacing, which lines the
            // divider up with the text column.
            if (i < atts.lastIndex) KrmDivider(indent = 46.dp)
        }
    }
}
