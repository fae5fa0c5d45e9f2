/*
 * Draws the body of a ticket detail screen: an optional error banner, a pull-to-refresh ticket
 * list, and below it either a reply composer or a read-only notice. Every piece of state arrives
 * from the caller as a MutableState, SnapshotStateList or plain value, so reads here recompose
 * when the caller or another component writes them, and writes here are seen by everything else
 * that holds the same state. A pull on the list goes through refresh, which starts a coroutine
 * that calls refreshTicketDetail. Each keystroke goes through onTextChange, which stores the text
 * and reports activity to cadence. The send button hands the same shared states to
 * sendTicketReply.
 */
package com.renmefen.mobile.ui.tickets

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AdaptiveCadence
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.shell.JulesPrefillBanner
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

/**
 * Holds every state holder, repository and activity launcher the screen body needs, so invoke can
 * pass them on to TicketDetailList, AttachMenuItems, ReplyBox and the send and refresh helpers.
 * The caller owns all of these and builds the instance, so it must pass the same holders it uses
 * elsewhere for changes to line up. canSend and d are plain values that are fixed for the life of
 * an instance, unlike the MutableState fields that are read on each recomposition; d decides
 * whether the composer area is drawn at all, and its status selects the reopening hint.
 */
internal class TicketDetailScreenBody(
    private val scope: CoroutineScope,
    private val repo: TicketRepository,
    private val id: String,
    private val listState: LazyListState,
    private val store: AuthStore,
    private val d: TicketDetail?,
    private val error: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val detail: MutableState<TicketDetail?>,
    private val loading: MutableState<Boolean>,
    private val canReply: MutableState<Boolean>,
    private val canUpdate: MutableState<Boolean>,
    private val canStatus: MutableState<Boolean>,
    private val canAssign: MutableState<Boolean>,
    private val canDelete: MutableState<Boolean>,
    private val primary: Color,
    private val nav: NavController,
    private val gedRepo: GedRepository,
    private val actionBusy: MutableState<Boolean>,
    private val statusMenu: MutableState<Boolean>,
    private val priorityMenu: MutableState<Boolean>,
    private val showAssign: MutableState<Boolean>,
    private val agents: MutableState<List<TicketAgent>>,
    private val agentsLoading: MutableState<Boolean>,
    private val showHistory: MutableState<Boolean>,
    private val deletingMsg: MutableState<TicketMessage?>,
    private val viewing: MutableState<GedFile?>,
    private val pending: SnapshotStateList<TicketPendingFile>,
    private val julesReplyBanner: MutableState<String?>,
    private val preparing: MutableState<Boolean>,
    private val isPrivate: MutableState<Boolean>,
    private val sendEmail: MutableState<Boolean>,
    private val cadence: AdaptiveCadence,
    private val canSend: Boolean,
    private val attachMenu: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val docPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val cameraFile: MutableState<File?>,
    private val text: MutableState<String>,
) {
    // Being an operator, an instance can be called like a function with the Scaffold padding. The
    // column first applies that padding and then imePadding, so the whole body, composer included,
    // shrinks above the on-screen keyboard instead of being hidden behind it.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The banner appears only while error holds a message; a null value removes it.
            error.value?.let {
                KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing, 8.dp))
            }

            // weight(1f) gives the list all the height the composer leaves free, which keeps the
            // composer pinned to the bottom of the column.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    refresh(
                        scope, refreshing, repo, id, store, detail, loading, error,
                        canReply, canUpdate, canStatus, canAssign, canDelete, listState,
                    )
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // The list receives the same state holders as the composer, so a change made from
                // the list, such as a new detail or new permissions, also shows up in the composer
                // below.
                TicketDetailList(
                    listState, d, primary, nav, repo, scope, id, store, gedRepo,
                    loading, error, canUpdate, canStatus, canAssign, actionBusy, statusMenu,
                    detail, canReply, canDelete, priorityMenu, showAssign, agents,
                    agentsLoading, showHistory, deletingMsg, viewing,
                )
            }

            // While d is null nothing is drawn below the list, neither the composer nor the
            // read-only notice.
            if (d != null) {
                // canReply chooses between the full composer and the read-only row in the else
                // branch.
                if (canReply.value) {
                    // navigationBarsPadding keeps the composer above the system navigation bar;
                    // the card background fills the area behind it.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(KrmTheme.cardBackground)
                            .navigationBarsPadding()
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The prefill banner is shown only while julesReplyBanner holds text; null
                        // is passed as its second argument.
                        julesReplyBanner.value?.let {
                            JulesPrefillBanner(it, null, Modifier.padding(horizontal = 12.dp))
                        }

                        // Pending attachments, plus a spinner while one is being prepared
                        if (pending.isNotEmpty() || preparing.value) {
                            // Horizontal scrolling keeps the chips on one line, however many files
                            // are pending.
                            Row(
                                Modifier
                                    .horizontalScroll(rememberScrollState())
                                    .padding(horizontal = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // One rounded chip per pending file, in list order; tapping its
                                // cancel icon calls pending.remove(file), which removes the first
                                // element equal to file and recomposes the row.
                                pending.forEach { file ->
                                    Row(
                                        Modifier
                                            .clip(CircleShape)
                                            .background(KrmTheme.Gray.g100)
                                            .padding(8.dp, 6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        Icon(
                                            if (file.isImage) Icons.Filled.Image else Icons.AutoMirrored.Filled.InsertDriveFile,
                                            null,
                                            Modifier.size(16.dp),
                                            tint = primary,
                                        )
                                        // The label joins name and size in kilobytes, for example
                                        // a file named scan.pdf with sizeKb 240 reads "scan.pdf ·
                                        // 240 Ko"; names longer than 160 dp end in an ellipsis on
                                        // a single line.
                                        Text(
                                            "${file.name} \u00b7 ${file.sizeKb} Ko",
                                            Modifier.widthIn(max = 160.dp),
                                            color = KrmTheme.Gray.g800,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                            style = KrmTheme.captionFont,
                                        )
                                        Icon(
                                            Icons.Filled.Cancel,
                                            "Retirer",
                                            Modifier.size(16.dp).clickable { pending.remove(file) },
                                            tint = KrmTheme.Gray.g400,
                                        )
                                    }
                                }
                                // The spinner sits after the last chip and shows only while
                                // preparing is true.
                                if (preparing.value) {
                                    CircularProgressIndicator(
                                        Modifier.size(16.dp),
                                        color = primary,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                        }

                        // Switch row that marks the reply as an internal note.
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Icon and label take the warning colour while the reply is private,
                            // and the same flag colours the text field border further down.
                            Icon(
                                Icons.Filled.Lock,
                                null,
                                Modifier.size(16.dp),
                                tint = if (isPrivate.value) KrmTheme.warning else KrmTheme.Gray.g400,
                            )
                            Text(
                                "Note interne",
                                Modifier.weight(1f),
                                color = if (isPrivate.value) KrmTheme.warning else KrmTheme.Gray.g600,
                                style = KrmTheme.font(13, FontWeight.Medium),
                            )
                            // The "invisible to the customer" hint appears only in private mode.
                            if (isPrivate.value) {
                                Text(
                                    "Invisible pour le client",
                                    color = KrmTheme.Gray.textMuted,
                                    style = KrmTheme.captionFont,
                                )
                            }
                            // The switch writes isPrivate directly. Turning it on hides the e-mail
                            // row but leaves sendEmail unchanged, so the earlier choice comes back
                            // when the switch is turned off again.
                            Switch(
                                checked = isPrivate.value,
                                onCheckedChange = { isPrivate.value = it },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    checkedTrackColor = KrmTheme.warning,
                                ),
                            )
                        }

                        // E-mail copy is offered only for public replies
                        val replyEmail = detail.value?.replyEmail
                        // The e-mail row needs reply e-mail data on the current detail and a
                        // public reply; if either is missing, the row is left out.
                        if (replyEmail != null && !isPrivate.value) {
                            // Any value of available other than true counts as unavailable, which
                            // greys out the label and disables the checkbox.
                            val available = replyEmail.available == true
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    Icons.Filled.Email,
                                    null,
                                    Modifier.size(16.dp),
                                    tint = if (sendEmail.value && available) primary else KrmTheme.Gray.g400,
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        "Envoyer aussi par e-mail",
                                        color = if (available) KrmTheme.Gray.g600 else KrmTheme.Gray.textMuted,
                                        style = KrmTheme.font(13, FontWeight.Medium),
                                    )
                                    // When sending is available, the subtitle is "à " plus the
                                    // recipient, plus " depuis " and the sender if one is set: to
                                    // "A" and from "B" give "à A depuis B", and a null to leaves
                                    // only "à " before the sender part. Otherwise it shows
                                    // problem, or "Envoi indisponible" when problem is null, with
                                    // the first character upper-cased under Locale.ROOT, so "quota
                                    // atteint" becomes "Quota atteint".
                                    val subtitle = if (available) {
                                        "\u00e0 " + (replyEmail.to ?: "") + (replyEmail.from?.let { " depuis $it" } ?: "")
                                    } else {
                                        (replyEmail.problem ?: "Envoi indisponible")
                                            .replaceFirstChar { it.uppercase(Locale.ROOT) }
                                    }
                                    Text(
                                        subtitle,
                                        color = KrmTheme.Gray.textMuted,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = KrmTheme.captionFont,
                                    )
                                }
                                // The checkbox shows sendEmail AND available, so it looks
                                // unchecked while sending is unavailable even if sendEmail is
                                // still true. enabled = false then stops it from being changed
                                // until sending becomes available again.
                                Checkbox(
                                    checked = sendEmail.value && available,
                                    onCheckedChange = { sendEmail.value = it },
                                    enabled = available,
                                )
                            }
                        }

                        // Bottom alignment keeps the attach and send buttons level with the last
                        // line while the text field grows up to five lines.
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Box {
                                // Attaching is blocked while a file is being prepared or a reply
                                // is being sent; otherwise the click only opens the menu.
                                IconButton(
                                    onClick = { attachMenu.value = true },
                                    enabled = !preparing.value && !sending.value,
                                ) {
                                    AttachButtonIcon(primary)
                                }
                                // Wrapping the button and the menu in one Box anchors the dropdown
                                // to the attach button; dismissing the menu sets attachMenu back
                                // to false.
                                DropdownMenu(
                                    expanded = attachMenu.value,
                                    onDismissRequest = { attachMenu.value = false },
                                    containerColor = KrmTheme.cardBackground,
                                ) {
                                    // The menu items get the camera, photo and document launchers
                                    // together with the attachMenu and cameraFile holders and are
                                    // drawn with AttachMenuItems as receiver.
                                    with(AttachMenuItems(context, cameraLauncher, photoPicker, docPicker, attachMenu, cameraFile)) { Content() }
                                }
                            }

                            // Every edit goes through onTextChange rather than writing text
                            // directly, so cadence hears about typing activity. ImeAction.Default
                            // lets the return key insert a new line, and decorationBox hands text
                            // and isPrivate to ReplyBox, which wraps the inner field.
                            BasicTextField(
                                value = text.value,
                                onValueChange = { onTextChange(cadence, text, it) },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 40.dp)
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(KrmTheme.cardBackground)
                                    .border(
                                        1.dp,
                                        if (isPrivate.value) KrmTheme.warning else KrmTheme.border,
                                        RoundedCornerShape(20.dp),
                                    )
                                    .padding(12.dp, 10.dp),
                                textStyle = KrmTheme.bodyFont.copy(color = KrmTheme.Gray.g900),
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.Sentences,
                                    imeAction = ImeAction.Default,
                                ),
                                maxLines = 5,
                                cursorBrush = SolidColor(primary),
                                decorationBox = { innerTextField ->
                                    ReplyBox(text, isPrivate).Content(innerTextField)
                                },
                            )

                            // canSend is a plain Boolean worked out by the caller, so this
                            // instance never changes it: when false, the circle turns grey and
                            // clickable ignores taps.
                            Box(
                                Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(if (canSend) primary else KrmTheme.Gray.g300)
                                    .clickable(enabled = canSend) {
                                        // sendTicketReply gets canSend again together with the
                                        // pending files, text, privacy and e-mail flags, plus the
                                        // holders it needs to show progress, report errors and
                                        // reload the detail.
                                        sendTicketReply(
                                            repo, canSend, scope, id, pending, cadence, sending, error, detail,
                                            text, isPrivate, sendEmail, julesReplyBanner, store, loading,
                                            canReply, canUpdate, canStatus, canAssign, canDelete, listState,
                                        )
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // While sending is true, a white spinner replaces the arrow icon
                                // in the same 40 dp circle.
                                if (sending.value) {
                                    CircularProgressIndicator(
                                        Modifier.size(18.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Icon(
                                        Icons.Filled.ArrowUpward,
                                        "Envoyer",
                                        Modifier.size(22.dp),
                                        tint = Color.White,
                                    )
                                }
                            }
                        }

                        // Only the raw status strings "resolved" and "closed" show the hint that
                        // replying will reopen the ticket; any other status shows nothing.
                        if (d.status == "resolved" || d.status == "closed") {
                            Text(
                                "Une r\u00e9ponse rouvrira ce ticket.",
                                Modifier.padding(horizontal = 14.dp),
                                color = KrmTheme.Gray.textMuted,
                                style = KrmTheme.captionFont,
                            )
                        }
                    }
                } else {
                    // Read-only notice shown in place of the composer when canReply is false,
                    // padded above the navigation bar like the composer.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(KrmTheme.cardBackground)
                            .navigationBarsPadding()
                            .padding(KrmTheme.spacing, 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Filled.Lock, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g400)
                        Text(
                            "Lecture seule : votre compte ne peut pas r\u00e9pondre aux tickets.",
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.captionFont,
                        )
                    }
                }
            }
        }
    }

    // Helpers that take everything as parameters and use no instance fields.
    companion object {
        /**
         * Returns at once after starting a coroutine on scope. ApiCacheBypass is added to that
         * coroutine's context, so it is present for everything refreshTicketDetail runs inside it.
         * refreshing is handed over unchanged; this function never sets or clears the flag itself,
         * so refreshTicketDetail decides how long the pull indicator stays visible.
         */
        private fun refresh(
            scope: CoroutineScope,
            refreshing: MutableState<Boolean>,
            repo: TicketRepository,
            id: String,
            store: AuthStore,
            detail: MutableState<TicketDetail?>,
            loading: MutableState<Boolean>,
            error: MutableState<String?>,
            canReply: MutableState<Boolean>,
            canUpdate: MutableState<Boolean>,
            canStatus: MutableState<Boolean>,
            canAssign: MutableState<Boolean>,
            canDelete: MutableState<Boolean>,
            listState: LazyListState,
        ) {
            scope.launch(ApiCacheBypass) {
                refreshTicketDetail(
                    refreshing, repo, id, store, detail, loading, error,
                    canReply, canUpdate, canStatus, canAssign, canDelete, scope, listState,
                )
            }
        }

        /**
         * Called for each edit coming from the text field, in the order the edits happen.
         */
        private fun onTextChange(
            cadence: AdaptiveCadence,
            text: MutableState<String>,
            it: String,
        ) {
            // The new text is stored before cadence is told, so the field shows each keystroke
            // even if activity() takes time.
            text.value = it
            // Reports user activity to cadence on every change, including deletions and clearing
            // the field.
            cadence.activity()
        }
    }
}
