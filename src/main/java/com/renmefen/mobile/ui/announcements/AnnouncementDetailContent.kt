/*
 * Renders the announcement detail screen as one composable column, driven by the constructor's
 * state holders and an optional loaded announcement. The error banner and loading indicator are
 * drawn from their own states, independently of whether an announcement is present, so they can
 * appear above the content. When an announcement is given, the header, body, attachments and
 * acknowledgement block follow in that order. Tapping an attachment launches `downloadAttachment`
 * in the shared coroutine scope, and the acknowledgement button launches
 * `acknowledgeAnnouncement`. Both calls receive the same `error` state, and the acknowledgement
 * call also receives `item` and `acking` to work with.
 */
package com.renmefen.mobile.ui.announcements

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.communication.MailBodyWebView
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import com.renmefen.mobile.ui.documents.docFmtDateTime
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the announcement detail screen, given the scaffold's inner padding:
 * the error banner, the loading indicator and, once loaded, the header (title,
 * publication date, pinned badge, acknowledgement date), the HTML body, the
 * attachment list and the acknowledgement block.
 */
internal class AnnouncementDetailContent(
    val dto: AnnouncementDto?,
    val error: MutableState<String?>,
    val loading: MutableState<Boolean>,
    val files: SensitiveFileOpener,
    val store: AuthStore,
    val scope: CoroutineScope,
    val repository: AnnouncementRepository?,
    val uuid: String,
    val acking: MutableState<Boolean>,
    val item: MutableState<AnnouncementDto?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold's inner padding is applied to the outer column, so every child, including
        // the error banner, sits inside the bars.
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The banner depends only on `error` being non-null, not on `dto`, so a failure
            // message can show above already loaded content.
            error.value?.let { KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing)) }
            if (loading.value) KrmLoading()

            // Everything below is composed only when `dto` is non-null. With no announcement, only
            // the banner and spinner above can appear.
            dto?.let { a ->
                Column(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = KrmTheme.spacing, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A null or blank title falls back to the label "Annonce", so the header is
                    // never empty.
                    Text(
                        a.title?.takeIf { it.isNotBlank() } ?: "Annonce",
                        color = KrmTheme.Gray.g900, style = KrmTheme.headingFont,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The date text is dropped when `docFmtDateTime` returns null. The row
                        // then holds only the pinned badge, if any.
                        docFmtDateTime(a.publishedAt)?.let {
                            Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                        }
                        // Comparing with `true` treats a null `pinned` the same as false.
                        if (a.pinned == true) KrmBadge(null, "Épinglée", key = "pending")
                    }
                    a.acknowledgedAt?.let {
                        // If `docFmtDateTime` returns null, the raw `acknowledgedAt` string is
                        // shown as is rather than hiding the line.
                        Text("Prise de connaissance le ${docFmtDateTime(it) ?: it}",
                            color = KrmTheme.success, style = KrmTheme.captionFont)
                    }
                }
                // The body below takes `weight(1f)`, so it fills the height left over after the
                // header, the attachments and the acknowledgement block.
                KrmDivider()

                // ── Body ──────────────────────────────────────────────
                MailBodyWebView(
                    body = AnnouncementLogic.body(a),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )

                // ── Attachments ───────────────────────────────────────
                val attachments = a.attachments.orEmpty()
                // A null attachment list becomes empty through `orEmpty()`. The divider and
                // section label are then skipped along with the rows.
                if (attachments.isNotEmpty()) {
                    KrmDivider()
                    KrmSectionLabel("Pièces jointes",
                        Modifier.padding(horizontal = KrmTheme.spacing, vertical = 6.dp))
                    // Each row's key, "att-" plus the attachment id, is what `files.busy` is
                    // compared against. Taps on every row are disabled while any download is busy,
                    // and a tap does nothing when `store.session` is null.
                    attachments.forEach { att ->
                        val key = "att-${att.id}"
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = files.busy == null) {
                                    store.session?.let { s ->
                                        scope.launch { downloadAttachment(files, s, key, att, error) }
                                    }
                                }
                                .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only the row whose key equals `files.busy` shows the spinner. The
                            // other rows keep the paper-clip icon at the same 18 dp size, so the
                            // layout does not shift.
                            if (files.busy == key) CircularProgressIndicator(
                                modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = krmPrimary,
                            ) else Icon(Icons.Filled.AttachFile, null, Modifier.size(18.dp), tint = krmPrimary)
                            // The weighted column takes the remaining row width, which lets a long
                            // name be cut to one line with an ellipsis.
                            Column(Modifier.weight(1f)) {
                                Text(att.name?.takeIf { it.isNotBlank() } ?: "Pièce jointe",
                                    color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.Medium),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The size line appears only when `sizeLabel` returns a non-null
                                // label for `att.size`.
                                AnnouncementLogic.sizeLabel(att.size)?.let {
                                    Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                }
                            }
                        }
                    }
                }

                // ── Acknowledgement ───────────────────────────────────
                if (AnnouncementLogic.showAcknowledge(a, a.receiptMode)) {
                    // This block is shown only when `showAcknowledge` allows it for this
                    // announcement and its `receiptMode`.
                    Column(Modifier.fillMaxWidth().padding(KrmTheme.spacing)) {
                        // The warning sentence is added above the button only when `ackRequired`
                        // also holds.
                        if (AnnouncementLogic.ackRequired(a, a.receiptMode)) {
                            Text("Cette annonce demande un accusé de réception.",
                                color = KrmTheme.warning, style = KrmTheme.captionFont,
                                modifier = Modifier.padding(bottom = 8.dp))
                        }
                        KrmPrimaryButton(
                            "J'ai pris connaissance", loading = acking.value,
                            onClick = {
                                if (repository != null) {
                                    // `acking` is set and the old error cleared before the
                                    // coroutine starts, so the button shows loading at once. A
                                    // null repository makes the click do nothing.
                                    acking.value = true; error.value = null
                                    scope.launch {
                                        acknowledgeAnnouncement(store, repository, uuid, item, error, acking)
                                    }
                                }
                            },
                        )
                    }
                }
                // A small trailing gap keeps the last element from touching the bottom edge.
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}
