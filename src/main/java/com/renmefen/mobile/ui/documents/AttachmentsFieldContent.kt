/*
 * Places the shared attachment picker in the send dialog and locks it while a send is running.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.MailAttachmentsField
import com.renmefen.mobile.ui.components.MailAttachmentsState

/** Zone « pièces jointes » de la modale d'envoi (composant commun [MailAttachmentsField]). */
@Composable
internal fun ColumnScope.AttachmentsFieldContent(attachments: MailAttachmentsState, sending: MutableState<Boolean>) {
    // Reading sending.value here makes the field recompose and become enabled again once the flag
    // is cleared.
    MailAttachmentsField(attachments, enabled = !sending.value)
}
