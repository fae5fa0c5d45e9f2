package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

// ---- Company ----

/** One company instruction; struck through when replaced, with a link to the replacement. */
@Composable
internal fun CompanyRow(row: CompanyInstructionRow, onOpen: (String) -> Unit) {
    val replaced = row.replacedBy != null
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(row.item.uuid) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = row.item.title ?: "",
            color = if (replaced) KrmTheme.Gray.g500 else KrmTheme.Gray.g900,
            textDecoration = if (replaced) TextDecoration.LineThrough else null,
            style = KrmTheme.font(14, FontWeight.Medium),
        )
        (row.item.triggerLabel ?: T.label("triggers", row.item.trigger))?.let {
            Text(text = it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
        // The inner clickable takes the tap, so tapping this line opens the replacement's uuid
        // rather than the row's own.
        row.replacedBy?.let {
            Text(
                text = listOfNotNull(T.find("replaced_by_mine"), "« ${it.title ?: ""} »")
                    .joinToString(" "),
                modifier = Modifier.clickable { onOpen(it.uuid) },
                color = krmPrimary,
                style = KrmTheme.font(13, FontWeight.SemiBold),
            )
        }
    }
}
