package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CoroutineScope

/** Form of the send-log sheet: channel, send date, recipient, subject and notes. */
@Composable
internal fun ColumnScope.DocSendLogsColumnContent(
    repo: DocumentRepository,
    scope: CoroutineScope,
    uuid: String,
    onChanged: () -> Unit,
    onRouteMissing: () -> Unit,
    store: AuthStore,
    channel: MutableState<String>,
    picking: MutableState<Boolean>,
    sentAt: MutableState<String>,
    recipient: MutableState<String>,
    subject: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    items: MutableState<List<DocSendLog>?>,
    adding: MutableState<Boolean>
) {
    // The column keeps no state of its own. Every value it shows or edits lives in a MutableState
    // the caller passes in, so each keystroke or tap here is at once visible to the caller and to
    // docSendLogsSheetSave, which receives the same holders.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Static section label for the channel chips below; only the chips change state.
        Text(
            "CANAL",
            color = KrmTheme.Gray.textMuted,
            style = KrmTheme.labelFont
        )
        // The chip row scrolls sideways, so channel options wider than the screen stay reachable
        // instead of being clipped.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each DOC_SEND_CHANNELS entry is destructured as a pair: the label is shown, the
            // value is stored. Exactly one chip appears selected when channel.value matches an
            // entry, and none when it matches no entry.
            DOC_SEND_CHANNELS.forEach { (value, label) ->
                KrmChip(
                    label,
                    selected = channel.value == value,
                    onClick = { channel.value = value }
                )
            }
        }
        // Tapping the date row only sets picking to true. No picker is drawn in this function.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { picking.value = true }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The description is null because the text beside the icon already carries the
            // meaning.
            Icon(
                Icons.Filled.CalendarMonth,
                contentDescription = null,
                tint = krmPrimary,
                modifier = Modifier.size(20.dp)
            )
            // When docFmtDate returns null for sentAt.value, the raw string is shown instead, so
            // an unformattable date still appears rather than an empty label.
            Text(
                "Envoyé le ${docFmtDate(sentAt.value) ?: sentAt.value}",
                color = krmPrimary,
                style = KrmTheme.bodyFont
            )
        }
        // Each field's lambda writes the new text straight into its shared state holder, with no
        // trimming or validation at this point.
        KrmTextField(
            "Destinataire",
            recipient.value,
            { recipient.value = it },
            placeholder = "Nom, e-mail, adresse…"
        )
        KrmTextField("Objet", subject.value, { subject.value = it })
        // Notes is the only multi-line field, starting at two lines high.
        KrmTextField("Notes", notes.value, { notes.value = it }, singleLine = false, minLines = 2)
        // Both the label and the loading flag follow busy. The save call gets every form holder,
        // plus busy, error, items and adding, and the callbacks, all passed positionally. The
        // order must match docSendLogsSheetSave's parameter list, because several arguments share
        // the same MutableState<String> type and a swap would still compile.
        KrmPrimaryButton(
            if (busy.value) "Enregistrement…" else "Enregistrer l'envoi",
            onClick = {
                docSendLogsSheetSave(
                    repo,
                    scope,
                    uuid,
                    onChanged,
                    busy,
                    error,
                    channel,
                    sentAt,
                    recipient,
                    subject,
                    notes,
                    items,
                    adding,
                    onRouteMissing,
                    store
                )
            },
            loading = busy.value,
            icon = Icons.AutoMirrored.Filled.Send
        )
        // Cancel only sets adding to false. It does not clear channel, sentAt, recipient, subject
        // or notes, which keep their values in the caller's holders.
        TextButton(
            onClick = { adding.value = false }
        ) {
            Text("Annuler")
        }
    }
}
