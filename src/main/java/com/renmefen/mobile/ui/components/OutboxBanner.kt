/*
 * Shows a strip summarizing the current session's offline outbox and a dialog to act on its items.
 * On each recomposition the banner reads the session's items from OfflineOutbox and counts
 * pending, failed and conflicting ones; those counts choose the text, colours and buttons. Two
 * LaunchedEffects and a retry button call OfflineOutbox.replay, each reading store.session when it
 * runs rather than the value captured at composition. The banner's remembered expanded flag opens
 * OutboxDialog. The dialog's callbacks either call OfflineOutbox directly or launch suspend
 * helpers on the banner's coroutine scope, so that work is cancelled if the banner leaves
 * composition.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ConnectionState
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.data.OutboxConflicts
import com.renmefen.mobile.data.OutboxItem
import com.renmefen.mobile.data.OutboxText
import com.renmefen.mobile.ui.theme.KrmTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Offline outbox banner: shows the mutations waiting to reach the server and
 * their state. It drains the queue whenever the device is online:
 *
 *   - immediately on mount and whenever reachability or the session changes;
 *   - every 45 s while pending items remain;
 *   - and on demand via "Réessayer".
 *
 * Tapping the banner opens a dialog listing the items; conflicting items show
 * both versions and let the user choose which one to keep. Renders nothing
 * when the outbox is empty and its storage is healthy.
 */
@Composable
fun OutboxBanner(modifier: Modifier = Modifier) {
    // session is read here to key the effects below, while every replay call reads store.session
    // again, so it uses whichever session is current when the coroutine actually runs.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = store.session
    // The three counts are recomputed from this list on every recomposition, so they always
    // describe the list that was just read.
    val all = OfflineOutbox.forSession(session)
    val pending = all.count { it.isPending }
    val failed = all.count { it.isFailed }
    val conflict = all.count { it.isConflict }
    val storageNotice = OfflineOutbox.storageNotice
    // Uses remember rather than rememberSaveable, so an open dialog is closed again after the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    // Runs on the composition's scope, and runCatching absorbs any exception from replay, so one
    // failed drain leaves the scope usable for later taps.
    fun replayNow() {
        scope.launch { runCatching { OfflineOutbox.replay(store.session) } }
    }

    // Drain when we become online.
    LaunchedEffect(session?.id, session?.tenantUuid, session?.token, ConnectionState.deviceOnline, ConnectionState.retryTick) {
        // The effect also restarts when the device goes offline, but this check makes that run do
        // nothing.
        if (ConnectionState.deviceOnline) {
            runCatching { OfflineOutbox.replay(store.session) }
        }
    }

    // Slow periodic retry while anything is queued (only when online and no update is required).
    LaunchedEffect(session?.id, session?.tenantUuid, pending > 0) {
        // The lambda keeps the pending value from the composition that launched it, so the
        // condition never turns false inside the loop; the loop ends only when a key change
        // cancels the effect.
        while (pending > 0) {
            // The delay comes before the attempt, so the first periodic replay happens 45 s after
            // the effect starts; the immediate attempt comes from the effect above.
            delay(45_000)
            if (ConnectionState.deviceOnline && !OfflineOutbox.updateBlocked) {
                runCatching { OfflineOutbox.replay(store.session) }
            }
        }
    }

    // Pending items alone do not count as an issue. With 2 pending, 0 failed and no notice, the
    // banner is visible but uses the info accent and the upload icon.
    val hasIssue = failed + conflict > 0 || storageNotice != null
    val visible = (pending + failed + conflict) > 0 || storageNotice != null
    val accent = if (hasIssue) KrmTheme.danger else KrmTheme.info

    // When the Row is not emitted the dialog can still be shown, because expanded is tracked
    // separately from visibility.
    if (visible) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(accent.copy(alpha = 0.12f))
                .clickable { expanded = true }
                .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (hasIssue) Icons.Filled.ErrorOutline else Icons.Filled.CloudUpload,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = accent
            )
            // The weight gives the text column all the space left in the row, so the trailing
            // spinner or button keeps its natural size.
            Column(modifier = Modifier.weight(1f)) {
                // Zero counts are dropped and the order is fixed as conflicts, pending, then
                // failed; the fallback label appears only when all three counts are zero, meaning
                // the storage notice alone made the banner visible.
                val parts = listOfNotNull(
                    if (conflict > 0) OutboxText.conflicts(conflict) else null,
                    if (pending > 0) OutboxText.pending(pending) else null,
                    if (failed > 0) OutboxText.failed(failed) else null
                )
                Text(
                    text = parts.joinToString(" · ").ifEmpty { "Envois en attente / échoués" },
                    color = KrmTheme.Gray.g900,
                    style = KrmTheme.font(13.5, FontWeight.SemiBold)
                )
                // The subtitle is chosen in this order of priority: the storage notice, then the
                // update-blocked message, then the conflict hint, then the generic tap hint.
                Text(
                    text = storageNotice
                        ?: when {
                            OfflineOutbox.updateBlocked ->
                                "Mise à jour de l'application requise : les envois sont conservés et partiront après la mise à jour."
                            conflict > 0 ->
                                "Modifié ailleurs : touchez pour choisir la version à garder."
                            else ->
                                "Touchez pour voir le détail."
                        },
                    color = KrmTheme.Gray.g600,
                    maxLines = 2,
                    style = KrmTheme.font(11.5)
                )
            }
            // The spinner takes precedence over the button, and the button needs pending > 0, so a
            // banner with only failed or conflicting items shows neither.
            if (OfflineOutbox.replaying) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .size(18.dp),
                    color = accent,
                    strokeWidth = 2.dp
                )
            } else if (pending > 0) {
                TextButton(onClick = { replayNow() }) {
                    Text("Réessayer", color = accent, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    if (expanded) {
        OutboxDialog(
            items = all,
            notice = storageNotice,
            onRetry = { replayNow() },
            onDismissItem = { OfflineOutbox.dismiss(it) },
            onRetryItem = { id ->
                scope.launch { retryMediaQuietly(store, id) }
            },
            onKeepMine = { id ->
                scope.launch { keepMineQuietly(store, id) }
            },
            onKeepServer = { OfflineOutbox.keepServer(it) },
            onClose = { expanded = false }
        )
    }
}

@Composable
private fun OutboxDialog(
    items: List<OutboxItem>,
    notice: String?,
    onRetry: () -> Unit,
    onDismissItem: (String) -> Unit,
    onRetryItem: (String) -> Unit,
    onKeepMine: (String) -> Unit,
    onKeepServer: (String) -> Unit,
    onClose: () -> Unit
) {
    // The formatter is remembered so it is not rebuilt on each recomposition; the French locale
    // keeps the day/month order shown in the pattern.
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (items.any { it.isPending }) {
                TextButton(onClick = onRetry) { Text("Réessayer tout") }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Fermer") } },
        title = { Text("Envois en attente") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (notice != null) {
                    Text(notice, color = KrmTheme.dangerText, style = KrmTheme.font(13))
                }
                if (items.isEmpty()) {
                    Text(
                        "Aucun envoi en attente.",
                        color = KrmTheme.Gray.g600,
                        style = KrmTheme.bodyFont
                    )
                }
                // Conflicts sort before failures, and failures before pending items, with oldest
                // first inside each group. For example, pending created at 10, failed at 20 and
                // conflict at 30 display as conflict, failed, pending.
                for (item in items.sortedWith(
                    compareBy<OutboxItem> { if (it.isConflict) 0 else if (it.isFailed) 1 else 2 }
                        .thenBy { it.createdAt }
                )) {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                item.label,
                                modifier = Modifier.weight(1f),
                                color = KrmTheme.Gray.g900,
                                style = KrmTheme.font(13.5, FontWeight.SemiBold)
                            )
                            // The status label follows the same precedence as the sort key, so an
                            // item that is both conflicting and failed reads "En conflit".
                            Text(
                                when {
                                    item.isConflict -> "En conflit"
                                    item.isFailed -> "Échec"
                                    else -> "En attente"
                                },
                                color = if (item.isFailed || item.isConflict) KrmTheme.dangerText else KrmTheme.warningText,
                                style = KrmTheme.font(11.5, FontWeight.SemiBold)
                            )
                        }
                        // Date(Long) treats createdAt as epoch milliseconds; the media suffix is
                        // added only when the item carries a media entry.
                        Text(
                            "Saisi le " + fmt.format(Date(item.createdAt)) +
                                (item.media?.let { " · ${it.fileName} · ${mediaSizeLabel(it.size)}" } ?: ""),
                            color = KrmTheme.Gray.g500,
                            style = KrmTheme.font(11.5)
                        )
                        if (item.lastError != null) {
                            // The prefix appears only on failed items with a positive status. A
                            // failed item with status 409 shows "(409) message", while a pending
                            // item or a status of 0 shows the message alone.
                            val code = item.httpStatus?.takeIf { item.isFailed && it > 0 }?.let { "($it) " } ?: ""
                            Text(
                                "$code${item.lastError}",
                                color = if (item.isFailed || item.isConflict) KrmTheme.dangerText else KrmTheme.Gray.g600,
                                style = KrmTheme.font(12)
                            )
                        }
                        // Conflict comparison: your submission vs the
                        // server's current value, field by field.
                        if (item.isConflict) {
                            // Each row returned by OutboxConflicts.rows becomes one grey block
                            // that pairs the local value with the server value.
                            for (row in OutboxConflicts.rows(item)) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(KrmTheme.Gray.g100)
                                        .padding(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    Text(row.label, color = KrmTheme.Gray.g800, style = KrmTheme.font(12, FontWeight.SemiBold))
                                    Text("Votre version : ${row.mine}", color = KrmTheme.Gray.g900, style = KrmTheme.font(12))
                                    Text("Sur le serveur : ${row.server}", color = KrmTheme.Gray.g700, style = KrmTheme.font(12))
                                }
                            }
                            OutboxConflicts.note(item)?.let { note ->
                                Text(note, color = KrmTheme.Gray.g600, style = KrmTheme.font(12))
                            }
                            Row(verticalAlignment = Alignment.Top) {
                                TextButton(onClick = { onKeepMine(item.id) }, modifier = Modifier.padding(0.dp)) { Text("Garder ma version") }
                                TextButton(onClick = { onKeepServer(item.id) }, modifier = Modifier.padding(0.dp)) { Text("Garder celle du serveur") }
                            }
                        } else if (item.isFailed || item.isMedia) {
                            Row(verticalAlignment = Alignment.Top) {
                                // Retry is only offered for failed media whose
                                // file is still present on the device.
                                if (item.isFailed && item.isMedia &&
                                    item.lastError != "Fichier introuvable sur l'appareil : impossible de l'envoyer. Retirez-le, puis reprenez la photo ou choisissez à nouveau le fichier."
                                ) {
                                    TextButton(onClick = { onRetryItem(item.id) }, modifier = Modifier.padding(0.dp)) {
                                        Text("Réessayer")
                                    }
                                }
                                // "Retirer" is offered for every item in this branch and passes
                                // the id straight to OfflineOutbox.dismiss.
                                TextButton(onClick = { onDismissItem(item.id) }, modifier = Modifier.padding(0.dp)) { Text("Retirer") }
                            }
                        }
                        HorizontalDivider(color = KrmTheme.Gray.g200)
                    }
                }
                // This footer is shown whether or not there are items.
                Text(
                    "Les envois en attente sont effacés de l'appareil à la déconnexion.",
                    color = KrmTheme.Gray.g500,
                    style = KrmTheme.font(11.5)
                )
            }
        }
    )
}

/**
 * Sizes under 1 MiB are rounded up to whole Ko: 1 byte gives 1 Ko, 1500 bytes give 2523 / 1024 = 2
 * Ko, and 0 gives 0 Ko. Larger sizes get one decimal with the French comma, so 1572864 bytes give
 * "1,5 Mo".
 */
private fun mediaSizeLabel(bytes: Long): String =
    if (bytes < 1024 * 1024) "${(bytes + 1023) / 1024} Ko"
    else String.format(Locale.FRANCE, "%.1f Mo", bytes / (1024.0 * 1024.0))
