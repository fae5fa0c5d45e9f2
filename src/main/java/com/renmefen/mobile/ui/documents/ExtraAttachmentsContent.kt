/*
 * Shows the extra-attachments field in a Compose column and locks it while the shared sending flag
 * is true.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.MailAttachmentsState

internal class ExtraAttachmentsContent(
    private val extraAttachments: MailAttachmentsState,
    private val sending: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading sending.value during composition makes the field recompose, and so re-enable or
        // disable, whenever the flag changes.
        MailAttachmentsField(
            state = extraAttachments,
            enabled = !sending.value
        )
    }
}
