/*
 * Provides shared pieces for document workflow screens: label, date and quantity formatting, a
 * cancel dialog, a history bottom sheet, send-log save and delete actions, reception saving and a
 * partial-conversion sheet. Screens build a DocumentRepository from the current AuthStore session
 * and keep their state in Compose MutableState holders. The send-log and reception actions receive
 * those holders, set busy and clear the error, run the repository call in the given coroutine
 * scope, then write back the server result or the error text and clear busy. In the history and
 * send-log paths, a route-missing ApiException goes to an onRouteMissing callback instead of
 * becoming an error message.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.renmefen.mobile.ui.components.KrmTextField
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.theme.krmPrimary
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import com.renmefen.mobile.ui.components.KrmPrimaryButton

// ─── Canaux d'envoi proposés ─────────────────────────────────────────────────

val DOC_SEND_CHANNELS: List<Pair<String, String>> = listOf(
    "hand_delivery" to "Remise en main propre",
    "phone" to "Téléphone",
    "courrier" to "Courrier",
    "email_manual" to "E-mail (hors KRM)",
    "portal" to "Portail",
    "fax" to "Fax",
    "other" to "Autre",
)

/**
 * Output pattern for docFmtDateTime, used by both of its parse branches, so every formatted
 * timestamp has the same day/month/year hour:minute shape.
 */
private val dtFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

/**
 * Known codes resolve through DOC_SEND_CHANNELS, so "fax" gives "Fax". "email" is absent from that
 * list and gets its own label. Any other code is made readable, so "sms_gateway" gives "Sms
 * gateway".
 */
fun docSendChannelLabel(c: String?): String =
    DOC_SEND_CHANNELS.firstOrNull { it.first == c }?.second
        ?: when (c) {
            "email" -> "E-mail"
            // A null code never matches a list entry because every entry key is non-null, so both
            // null and empty reach this branch.
            null, "" -> "Envoi"
            else -> c.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }

/** Formate un ISO-8601 (Z, offset ou local) en "dd/MM/yyyy HH:mm" fuseau appareil. */
fun docFmtDateTime(iso: String?): String? {
    // A null input gives null, which callers such as DocHistoryCardContent use to hide the date.
    if (iso == null) return null
    // Values with a Z or an offset are moved to the device time zone. If that fails, a "yyyy-MM-dd
    // HH:mm:ss" value gets a 'T' in place of its space and is cut to 19 characters, which drops
    // fractional seconds, and is shown unshifted. docFmtDate is the last fallback.
    return runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(dtFmt) }
        .getOrNull()
        ?: runCatching { LocalDateTime.parse(iso.replace(' ', 'T').take(19)).format(dtFmt) }
            .getOrNull()
        ?: docFmtDate(iso)
}

/** Quantité lisible : entier sans décimale, sinon 2 décimales. */
internal fun fmtQty(v: Double?): String {
    // A null quantity is shown as "0" rather than blank.
    if (v == null) return "0"
    // Whole values lose their decimals, so 3.0 gives "3". Others use the French locale, so 2.5
    // gives "2,50" with a comma and two places.
    return if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.FRANCE, "%.2f", v)
}

/**
 * Accepts a comma or a dot as decimal separator, so "2,5" and " 2.5 " both give 2.5. Empty or
 * non-numeric text gives null. A negative entry such as "-1" parses to -1.0, and saveDocReceive's
 * negative check then rejects it as unreadable.
 */
internal fun parseQty(s: String): Double? = s.replace(',', '.').trim().toDoubleOrNull()

// ─── Atomes de formulaire ───────────────────────────────────────────────────

@Composable
internal fun WfHeader(title: String, onClose: () -> Unit) {
    // Keeps the close button pinned to the right edge, because the title takes all remaining width
    // through weight(1f).
    Row(
        Modifier.fillMaxWidth().padding(start = KrmTheme.spacing, top = 6.dp, end = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title is the only weighted child of the row, so a long title shrinks to the space
        // left beside the icon button.
        Text(
            text = title, modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900,
            style = KrmTheme.font(17, FontWeight.Bold)
        )
        // The close icon passes "Fermer" as its content description for accessibility services.
        IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "Fermer", Modifier.size(18.dp), tint = KrmTheme.Gray.g500) }
    }
}

/**
 * Holds the reason locally, keeps the confirm button disabled while the reason is blank, and
 * passes the trimmed reason to onConfirm. Invoices get a different warning text, one that mentions
 * the generated credit note.
 */
@Composable
fun DocCancelDialog(isInvoice: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(reason.trim()) }, enabled = reason.isNotBlank()) { Text("Confirmer l'annulation") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Retour") } },
        title = { Text("Annuler le document") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (isInvoice) "La facture passe « Annulée » et un avoir est généré pour les quantités restantes."
                    else "Le document passe « Annulé ».",
                    style = KrmTheme.bodyFont, color = KrmTheme.Gray.g700,
                )
                KrmTextField(
                    label = "Motif *", value = reason, onValueChange = { reason = it },
                    placeholder = "Erreur de saisie, demande du client…",
                    singleLine = false, minLines = 2,
                )
            }
        },
    )
}

/**
 * Matching is case-insensitive and accepts both past and base verb forms. An unknown action keeps
 * its original case, so "STATUS_CHANGED" gives "STATUS CHANGED" and "status_changed" gives "Status
 * changed". A null action gives "Événement".
 */
internal fun historyActionLabel(action: String?): String = when (action?.lowercase()) {
    "created", "create" -> "Création"
    "updated", "update" -> "Modification"
    "validated", "validate" -> "Validation"
    "sent", "send" -> "Envoi"
    "paid", "payment" -> "Règlement"
    "cancelled", "cancel" -> "Annulation"
    "deleted", "delete" -> "Suppression"
    "accepted", "accept" -> "Acceptation"
    "declined", "decline" -> "Refus"
    "converted", "convert" -> "Conversion"
    else -> action?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Événement"
}

/**
 * Reads keys from the "new" map, then from "attributes", then from the map itself. Null keys are
 * dropped, bookkeeping keys are removed, and at most 8 remain. For example,
 * {"old":{…},"new":{"total":…,"updated_at":…}} gives ["total"]. Any input that is not a map gives
 * an empty list.
 */
internal fun changedFields(changes: Any?): List<String> {
    @Suppress("UNCHECKED_CAST")
    val m = changes as? Map<Any?, Any?> ?: return emptyList()
    val inner = ((m["new"] as? Map<Any?, Any?>) ?: (m["attributes"] as? Map<Any?, Any?>) ?: m).keys
        .mapNotNull { it?.toString() }
    return inner.filter { it !in setOf("old", "new", "updated_at", "created_at") }.take(8)
}

// ── Historique d'un document, en modale bottom‑sheet ─────────────────────────

@Composable
fun DocHistorySheet(
    uuid: String,
    onDismiss: () -> Unit,
    onRouteMissing: () -> Unit,
) {
    // The repository is rebuilt only when the session changes. With no session it stays null, and
    // the load effect then does nothing.
    val store = LocalAuthStore.current
    val session = store.session
    val repo = remember(session) { store.session?.let { DocumentRepository(it) } }
    // A null list means not loaded yet, while an empty list means loaded with no events. The UI
    // below tells these two cases apart.
    var items by remember { mutableStateOf<List<DocHistoryItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on uuid, so opening the sheet for another document reloads the history.
    LaunchedEffect(uuid) {
        val repo = repo ?: return@LaunchedEffect
        try {
            // A null items field from the server is treated as an empty history.
            items = repo.history(uuid).items ?: emptyList()
        } catch (e: Exception) {
            // A route-missing error is reported through the callback and sets no error text, so
            // nothing is shown in the sheet for it.
            if (e is ApiException && e.isRouteMissing) {
                onRouteMissing()
            } else {
                error = store.errorText(e)
            }
        }
    }

    // Skipping the partial state makes the sheet open fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // Height is capped at 85% of the screen, and only the inner column scrolls.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).navigationBarsPadding(), horizontalAlignment = Alignment.Start) {
            WfHeader("Historique", onClose = onDismiss)
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The banner and the list can both appear, but only when a list is present as well
                // as an error.
                error?.let { KrmErrorBanner(it) }
                // The loader shows only while items is null and no error has been set, so a failed
                // load shows just the banner.
                when (val list = items) {
                    // Pas d'indicateur de chargement une fois qu'une erreur est affichée.
                    null -> if (error == null) KrmLoading()
                    else -> when {
                        list.isEmpty() -> Text("Aucun événement enregistré.", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                        else -> KrmCard(padding = 0.dp) { DocHistoryCardContent(list) }
                    }
                }
            }
        }
    }
}

/**
 * Shows one block per event: the label, the optional user, the date on the right, and the changed
 * field names.
 */
@Composable
private fun DocHistoryCardContent(items: List<DocHistoryItem>) {
    Column(Modifier.fillMaxWidth()) {
        items.forEachIndexed { index, item ->
            Column(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth().padding(end = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        // A server-supplied label takes priority over the label derived from the
                        // action code.
                        Text(item.label ?: historyActionLabel(item.action), style = KrmTheme.font(12, FontWeight.SemiBold), color = krmPrimary)
                        val who = item.user
                        if (who != null) Text(who, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                    }
                    // The date appears only when it could be formatted into non-blank text.
                    docFmtDateTime(item.at)?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    }
                }
                // Changed fields show as a comma list, for example "total, status". The line is
                // omitted when there are none.
                changedFields(item.changes).joinToString(", ").takeIf { it.isNotBlank() }?.let {
                    Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                }
            }
            // Dividers go only between entries, so 3 items get dividers after index 0 and 1.
            if (index < items.size - 1) HorizontalDivider()
        }
    }
}

// Read/write accessors for the send-log sheet's state holders.
internal fun readItems(items: MutableState<List<DocSendLog>?>): List<DocSendLog>? { return items.value }

/**
 * Each pair reads or writes the value of the state holder it is given. This lets the action
 * functions below update a sheet's Compose state from a coroutine.
 */
private fun writeItems(items: MutableState<List<DocSendLog>?>, item: List<DocSendLog>) { items.value = item }

internal fun readError(error: MutableState<String?>): String? { return error.value }

private fun writeError(error: MutableState<String?>, err: String?) { error.value = err }

internal fun readBusy(busy: MutableState<Boolean>): Boolean { return busy.value }

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun readAdding(adding: MutableState<Boolean>): Boolean { return adding.value }

internal fun writeAdding(adding: MutableState<Boolean>, value: Boolean) { adding.value = value }

internal fun readChannel(channel: MutableState<String>): String { return channel.value }

internal fun writeChannel(channel: MutableState<String>, value: String) { channel.value = value }

internal fun readRecipient(recipient: MutableState<String>): String { return recipient.value }

internal fun writeRecipient(recipient: MutableState<String>, value: String) { recipient.value = value }

internal fun readSubject(subject: MutableState<String>): String { return subject.value }

internal fun writeSubject(subject: MutableState<String>, value: String) { subject.value = value }

internal fun readNotes(notes: MutableState<String>): String { return notes.value }

internal fun writeNotes(notes: MutableState<String>, value: String) { notes.value = value }

internal fun readSentAt(sentAt: MutableState<String>): String { return sentAt.value }

private fun writeSentAt(sentAt: MutableState<String>, value: String) { sentAt.value = value }

private fun readPicking(picking: MutableState<Boolean>): Boolean { return picking.value }

internal fun writePicking(picking: MutableState<Boolean>, value: Boolean) { picking.value = value }

private fun readConfirmDelete(confirmDelete: MutableState<DocSendLog?>): DocSendLog? { return confirmDelete.value }

internal fun writeConfirmDelete(confirmDelete: MutableState<DocSendLog?>, delete: DocSendLog?) { confirmDelete.value = delete }

/**
 * Shared failure path for saving and deleting send logs: a route-missing error goes to the
 * callback, any other error becomes the sheet's error text.
 */
private fun docSendLogsSheetFailed(onRouteMissing: () -> Unit, store: AuthStore, error: MutableState<String?>, e: Exception) {
    if (e is ApiException && e.isRouteMissing) {
        onRouteMissing()
    } else {
        writeError(error, store.errorText(e))
    }
}

/**
 * With no repository this returns at once, without touching any state.
 */
internal fun docSendLogsSheetSave(                    repo: DocumentRepository?, scope: CoroutineScope, uuid: String, onChanged: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    channel: MutableState<String>, sentAt: MutableState<String>, recipient: MutableState<String>, subject: MutableState<String>, notes: MutableState<String>,
    items: MutableState<List<DocSendLog>?>, adding: MutableState<Boolean>,
    onRouteMissing: () -> Unit, store: AuthStore
) {
    val r = repo ?: return
    scope.launch {
        // Busy is set and the old error cleared inside the coroutine, before the network call.
        writeBusy(busy, true)
        writeError(error, null)
        try {
            // Channel and sent time are sent as they are. Recipient, subject and notes are
            // trimmed, and blank values are sent as null.
            val resp = r.addSendLog(uuid, readChannel(channel), readSentAt(sentAt), readRecipient(recipient).trim().ifBlank { null }, readSubject(subject).trim().ifBlank { null }, readNotes(notes).trim().ifBlank { null })
            // The server's full list replaces the local one. The add form closes and its free-text
            // fields reset, while channel and sent time keep their values for the next entry.
            // onChanged runs last.
            writeItems(items, resp.items ?: emptyList()); writeAdding(adding, false); writeRecipient(recipient, ""); writeSubject(subject, ""); writeNotes(notes, ""); onChanged()
        } catch (e: Exception) { docSendLogsSheetFailed(onRouteMissing, store, error, e) }
        // Placed after the try/catch, so busy is cleared whether the call succeeded or failed.
        writeBusy(busy, false)
    }
}

/**
 * Same flow as docSendLogsSheetSave, but it removes entry l by its id and takes the returned list
 * as the new one.
 */
internal fun docSendLogsSheetDelete(                r: DocumentRepository?, scope: CoroutineScope, uuid: String, onChanged: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    items: MutableState<List<DocSendLog>?>,
    onRouteMissing: () -> Unit, store: AuthStore, l: DocSendLog
) {
    val rr = r ?: return
    scope.launch {
        writeBusy(busy, true)
        writeError(error, null)
        try {
            val resp = rr.deleteSendLog(uuid, l.id)
            writeItems(items, resp.items ?: emptyList()); onChanged()
        } catch (e: Exception) { docSendLogsSheetFailed(onRouteMissing, store, error, e) }
        writeBusy(busy, false)
    }
}

/** Valide les quantites saisies puis enregistre la reception ; `onDone` recoit le bon a jour. */
fun saveDocReceive(
    repo: DocumentRepository?,
    scope: CoroutineScope,
    ctxState: MutableState<DocReceiveContext?>,
    qty: SnapshotStateMap<Long, String>,
    errorState: MutableState<String?>,
    onDone: (DocDetail) -> Unit,
    uuid: String,
    store: AuthStore,
    busyState: MutableState<Boolean>,
    dateState: MutableState<String>,
    notesState: MutableState<String>,
) {
    // Returns silently when there is no repository or no loaded reception context.
    val r = repo ?: return
    val ctx = ctxState.value ?: return
    // Une saisie illisible est marquee -1.0 pour etre signalee ci-dessous.
    val lines = ctx.lines.orEmpty().map { l ->
        val raw = qty[l.lineId] ?: ""
        l.lineId to (parseQty(raw) ?: -1.0)
    }
    when {
        // Checks run in order. Any unreadable or negative value is reported first, so "x" and "3"
        // gives the unreadable message even though one line is positive.
        lines.any { it.second < 0.0 } -> {
            errorState.value = "Quantité illisible sur une ligne."
            return
        }
        // All-zero input, such as "0" and "0", is refused. "2" and "0" passes, and both lines are
        // sent, including the zero one.
        lines.none { it.second > 0.0 } -> {
            errorState.value = "Saisissez au moins une quantité reçue."
            return
        }
    }
    // Validation runs before this coroutine starts, so a rejected input never sets busy.
    scope.launch {
        busyState.value = true
        errorState.value = null
        try {
            // The date is sent as it is. Notes are trimmed, and blank notes are sent as null.
            val detail = r.receive(uuid, dateState.value, notesState.value.trim().ifBlank { null }, lines)
            onDone(detail)
        } catch (e: Exception) {
            // Unlike the send-log path, every failure here, route-missing included, becomes error
            // text.
            errorState.value = store.errorText(e)
        }
        busyState.value = false
    }
}

// Bottom sheet that lets the user choose the quantities of each line to carry
// into the new document (0 excludes the line).
@Composable
fun DocConvertLinesSheet(d: DocDetail, target: Pair<String, String>, onDismiss: () -> Unit, onDone: (DocDetail) -> Unit) {
    // The line list and the quantity map are both remembered with d as key, so a new document
    // resets the edited quantities.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }
    // Only product and service lines that have an id are offered, which makes the id!! on the next
    // line hold.
    val lines = remember(d) { (d.lines ?: emptyList()).filter { it.id != null && it.type in listOf("product", "service") } }
    // Each field starts at the line's current quantity, for example 3.0 shows as "3", so
    // converting without edits carries every line in full.
    val qty = remember(d) { mutableStateMapOf<Long, String>().apply { lines.forEach { put(it.id!!, fmtQty(it.quantity)) } } }
    // Busy and error are kept as MutableState objects so they can be passed to saveConvertLines,
    // while the delegated vars read them for display.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val cErrState = remember { mutableStateOf<String?>(null) }
    var cErr: String? by cErrState
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = KrmTheme.pageBackground) {
        // imePadding keeps the quantity fields above the on-screen keyboard. The sheet takes up to
        // 90% of the screen height.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).navigationBarsPadding().imePadding()) {
            WfHeader("${target.second} partiel(le)", onDismiss)
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                cErr?.let { KrmErrorBanner(message = it) }
                Text("Quantités à reprendre dans le nouveau document (0 = ligne exclue).", style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                KrmCard(padding = 0.dp) { DocConvertLineContent(lines, qty, d) }
                // The click lambda is remembered on its inputs. busyState and cErrState are not
                // keys, but they stay the same remembered objects across recompositions.
                KrmPrimaryButton(if (busy) "Conversion…" else "Créer le ${target.second.lowercase()}", onClick = remember(repo, lines, scope, qty, onDone, d, target, store) { { saveConvertLines(repo, cErrState, lines, scope, qty, d, target, store, busyState, onDone) } }, loading = busy, icon = Icons.Filled.SwapHoriz)
            }
        }
    }
}
