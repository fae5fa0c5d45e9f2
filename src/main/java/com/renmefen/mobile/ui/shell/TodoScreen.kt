package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.Emulator
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.rememberSensitiveFileOpener
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.expenses.ExpenseQuick
import com.renmefen.mobile.ui.leaves.LeaveAttachment
import com.renmefen.mobile.ui.leaves.LeaveJustification
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

/** Urgence (low, high, critical, sinon normale) → couleur. */
fun urgencyColor(u: String?): Color = when (u) {
    "critical" -> KrmTheme.danger
    "high" -> KrmTheme.warning
    "low" -> KrmTheme.Gray.g400
    else -> KrmTheme.info
}

/** Rang de tri par urgence (critique d'abord). */
fun urgencyRank(u: String?): Int = when (u) {
    "critical" -> 0
    "high" -> 1
    "low" -> 3
    else -> 2
}

/** Libellé d'urgence affiché (null pour « normal » : pas de badge). */
fun urgencyLabel(u: String?): String? = when (u) {
    "critical" -> "Critique"
    "high" -> "Urgent"
    else -> null
}

/** URL absolue KRM (rewrite émulateur + origine) ; null si invalide. */
fun krmAbsoluteUrl(store: AuthStore, raw: String?): String? {
    // A null, blank or "#" value gives null, so callers treat it as "no link".
    val r = raw?.trim().orEmpty()
    if (r.isEmpty() || r == "#") return null
    // Any value containing a scheme separator counts as absolute and only passes through
    // Emulator.rewrite; the session base is not used.
    if (r.contains("://")) return Emulator.rewrite(r)
    // A relative path needs a session base URL, so without a session the result is null.
    val base = store.session?.baseUrl ?: return null
    return Emulator.rewrite(base)?.trimEnd('/')?.let { "$it/${r.trimStart('/')}" }
}

/** Ouvre une route web KRM dans le navigateur externe. */
fun openKrmWeb(context: android.content.Context, store: AuthStore, raw: String?): Boolean {
    // Returns false when the URL cannot be resolved, so the caller can show its own fallback.
    val abs = krmAbsoluteUrl(store, raw) ?: return false
    // runCatching turns a failing startActivity (for example, no app handles ACTION_VIEW) into
    // false instead of a crash. FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that
    // is not an Activity.
    return runCatching {
        context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(abs))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess
}

/** Ton serveur → couleur : success/accent/danger/info/warning, sinon gris. */
fun toneColor(tone: String?, primary: Color): Color = when (tone) {
    "success" -> KrmTheme.success
    "accent" -> primary
    "danger" -> KrmTheme.danger
    "info" -> KrmTheme.info
    "warning" -> KrmTheme.warning
    else -> KrmTheme.Gray.g500
}

/** File des éléments à valider, regroupés par type. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodoScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    val snackbar = remember { SnackbarHostState() }
    // Stays null until the first successful load. A failed load keeps the previous payload.
    var payload by remember { mutableStateOf<TodoPayload?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows until the first loadTodo finishes, whether it succeeds or
    // fails. It is never set back to true.
    var loading by remember { mutableStateOf(true) }
    // Used only by pull-to-refresh, so a refresh keeps the list on screen.
    var refreshing by remember { mutableStateOf(false) }
    // Holds "itemId:actionKey" of the running action. While it is non-null, every action button is
    // disabled and runTodoAction returns at once.
    var busyKey by remember { mutableStateOf<String?>(null) }
    // Action en attente (panneau de motif / validation avec champs).
    var pending by remember { mutableStateOf<Pair<TodoItem, TodoAction>?>(null) }
    // Dialog field values keyed by field key. They are reset whenever the dialog opens or an
    // action succeeds.
    var inputs by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var panelError by remember { mutableStateOf<String?>(null) }
    // Per-field messages shown under the dialog's text fields, from local validation or from
    // server errors.
    var panelFieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val files = rememberSensitiveFileOpener()
    // Filtre par type (chips) + regroupement par type grâce aux types servis par le serveur.
    var typeFilter by remember { mutableStateOf<String?>(null) }  // type key or null = tous

    val context = LocalContext.current

    // On success it replaces the payload, clears the screen error and publishes badgeTotal to the
    // store. On failure it keeps the old payload and shows the error text. Either way loading
    // ends.
    suspend fun loadTodo() {
        try {
            val p: TodoPayload = ApiClient.call(
                store.requireSession(),
                TodoPayload::class.java,
                "GET",
                "api/v1/mobile/todo",
                emptyMap(),
                null,
            )
            payload = p
            error = null
            store.todoTotal = p.badgeTotal
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        loading = false
    }

    // Runs only when the action has a path and no other action is in progress, so a double tap
    // sends one request.
    fun runTodoAction(item: TodoItem, action: TodoAction, extra: Map<String, String>) {
        val path = action.path ?: return
        if (busyKey != null) return
        // Fields that are required but not filled in stop the request before any network call.
        // Each gets its empty-field message, and the dialog stays open.
        val missing = TodoInputRules.missing(item, action, extra)
        if (missing.isNotEmpty()) {
            panelFieldErrors = missing.associateWith { TodoInputRules.emptyMessage(it) }
            return
        }
        scope.launch {
            busyKey = "${item.id}:${action.key}"
            // The action's fixed bodyValues go in first, then non-blank user inputs, which
            // override equal keys. For example, bodyValues {status=ok} with inputs
            // {comment="fine", reason=" "} gives {status=ok, comment=fine}.
            val body = buildMap<String, Any?> {
                action.bodyValues.forEach { (k, v) -> put(k, v) }
                extra.filterValues { it.isNotBlank() }.forEach { (k, v) -> put(k, v) }
            }
            try {
                // The method defaults to POST and is uppercased. An empty body is sent as null.
                ApiClient.callVoid(store.requireSession(), (action.method ?: "POST").uppercase(), path, body.takeIf { it.isNotEmpty() })
                // Success closes the dialog and clears its inputs and errors.
                pending = null
                inputs = emptyMap()
                panelError = null
                panelFieldErrors = emptyMap()
                // Recharger la liste + confirmer.
                val msg = "${action.label}${item.title ?: ""}"
                // Launched separately because showSnackbar suspends until the snackbar is
                // dismissed; awaiting it here would delay the reload.
                scope.launch { snackbar.showSnackbar(msg) }
                // Reloads the list so the handled item disappears, then refreshes the home screen
                // data.
                loadTodo()
                store.refreshHome()
            } catch (e: Exception) {
                val m = store.errorText(e)
                // Server errors are kept only for keys that are fields of this action, so they can
                // be attached to visible inputs.
                val fields = TodoInputRules.serverErrors(e, TodoInputRules.fields(item, action).keys)
                // With the dialog open, errors stay in it. The general message appears only when
                // no field error matched. Without a dialog, the error goes to the screen banner.
                if (pending != null) {
                    panelFieldErrors = fields
                    panelError = m.takeIf { fields.isEmpty() }
                } else {
                    error = m
                }
            }
            // Cleared after both success and failure, which re-enables all action buttons.
            busyKey = null
        }
    }

    // Returns a click handler, or null when the item has no native destination. Null makes the row
    // non-clickable and hides its chevron.
    fun openTodoTarget(item: TodoItem): (() -> Unit)? {
        val t = item.target ?: return null
        val uuid = t.uuid?.takeIf { it.isNotBlank() }
        // A "affaires" target needs a non-blank uuid, "timesheets" needs that module enabled, and
        // "communication" needs the module to be visible in the registry. Each navigate call is
        // wrapped in runCatching, so an unknown route does not crash.
        return when (t.module) {
            "affaires" -> if (uuid != null) { { runCatching { nav.navigate("affaires/$uuid") } } } else null
            "timesheets" -> if (store.hasModule("timesheets")) { { runCatching { nav.navigate("timesheets/inbox") } } } else null
            "communication" -> if (ModuleRegistry.visible(store).any { it.id == "communication" }) {
                { runCatching { nav.navigate("mail_drafts") } }
            } else null
            // Tout le reste : pas de cible native.
            else -> null
        }
    }

    // Falls back to a snackbar when the link cannot be resolved or no app can open it.
    fun openTodoWeb(raw: String?) {
        if (!openKrmWeb(context, store, raw)) {
            scope.launch { snackbar.showSnackbar("Lien web indisponible pour cet élément.") }
        }
    }

    fun openTodoAttachment(item: TodoItem, a: LeaveAttachment) {
        val s = store.session ?: return
        scope.launch {
            // A non-null result from open is a message for the user and is shown as a snackbar.
            files.open(s, "todo-${item.id}-${a.id}", a.downloadUrl, a.name, a.mime)
                ?.let { snackbar.showSnackbar(it) }
        }
    }

    fun onTodoAction(item: TodoItem, action: TodoAction) {
        // Opens the dialog when the action asks for a panel, or when the item has preview lines
        // and the action is not destructive. A destructive action on an item with preview lines,
        // and needsPanel false, runs at once without a dialog.
        if (action.needsPanel || (!item.previewLines.isNullOrEmpty() && action.destructive != true)) {
            pending = item to action
            // Clears the previous dialog's text and errors so they do not carry over to another
            // item.
            inputs = emptyMap()
            panelError = null
            panelFieldErrors = emptyMap()
        } else {
            runTodoAction(item, action, emptyMap())
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { loadTodo() }

    // Sections without items are dropped, so an all-empty payload shows the empty card.
    val sections = payload?.sections.orEmpty().filter { !it.items.isNullOrEmpty() }
    val inbox = payload?.items
    // Only types with a positive count produce chips and give group order. Groups follow the index
    // in this list, and unknown keys sort last. Items with no type go under "autre". For types
    // [leave, doc], groups doc, autre and leave come out as leave, doc, autre.
    val types = payload?.types.orEmpty().filter { (it.count ?: 0) > 0 }
    // A filter on a type that the latest payload no longer serves behaves as "all", for example
    // after a reload removes it.
    val activeFilter = typeFilter?.takeIf { f -> types.any { it.key == f } }
    // Sans boîte unifiée, chaque section du serveur forme un groupe.
    val groups = if (inbox == null) sections.map { (it.title ?: it.id) to it.items.orEmpty() } else inbox
        .filter { activeFilter == null || it.type == activeFilter }
        .groupBy { it.type ?: "autre" }
        .toList()
        .sortedBy { (key, _) -> val i = types.indexOfFirst { it.key == key }; if (i < 0) Int.MAX_VALUE else i }

    KrmScaffold(
        title = "À valider",
        onBack = { nav.popBackStack() },
        snackbarHostState = snackbar,
    ) {
        // The full-screen spinner shows only during the first load. Later reloads keep the list
        // visible.
        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = primary)
            }
        } else {
            // refreshing is raised only for the duration of loadTodo, which drives the pull
            // indicator.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        refreshing = true
                        loadTodo()
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The banner shows above whatever payload is already loaded, so a failed
                    // refresh keeps the old list visible below it.
                    error?.let { e -> item { KrmErrorBanner(e) } }
                    // Chips de filtrage par type (issus des types servis par le serveur).
                    if (inbox != null && types.size > 1) {
                        // Chips appear only in unified-inbox mode and when at least two types have
                        // items.
                        item {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 4.dp)) {
                                item {
                                    // "Tous" shows the whole inbox size, not the filtered count.
                                    TypeChip("Tous (${inbox.size})", activeFilter == null, primary) { typeFilter = null }
                                }
                                // Chip counts come from the server's type counts, not from the
                                // items present.
                                items(types) { t ->
                                    TypeChip("${t.label ?: t.key} · ${t.count ?: 0}", activeFilter == t.key, primary) { typeFilter = t.key }
                                }
                            }
                        }
                    }
                    // Boîte unifiée regroupée par type (ordre du serveur), badge de count par groupe.
                    val empty = if (inbox == null) sections.isEmpty() else groups.isEmpty()
                    // In sections mode the list is empty when no section has items. In inbox mode
                    // it is empty when the filter leaves no group. If the first load failed,
                    // payload is null and the empty card shows under the error banner.
                    if (empty) {
                        item {
                            Card(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    "Rien à valider pour ce filtre. Les demandes et tâches vous concernant " +
                                        "(congés, documents, tickets, approbations…) apparaissent ici.",
                                    modifier = Modifier.padding(16.dp), color = KrmTheme.Gray.g500, style = KrmTheme.font(13, FontWeight.Normal),
                                )
                            }
                        }
                    } else {
                        // Each group renders as one lazy item holding a single card with all of
                        // that group's rows.
                        groups.forEach { (typeKey, itemsOfType) ->
                            val typeLabel = types.find { it.key == typeKey }?.label ?: typeKey
                            item {
                                Card {
                                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(typeLabel, style = KrmTheme.font(13, FontWeight.Bold), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                            // The badge counts the group's items after filtering.
                                            Text("${itemsOfType.size}", modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(primary.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp), color = primary, style = KrmTheme.font(11, FontWeight.Bold))
                                        }
                                    }
                                    HorizontalDivider()
                                    // Rows are ordered critical, high, normal or unknown, then
                                    // low. sortedBy is stable, so server order holds within each
                                    // rank.
                                    itemsOfType.sortedBy { urgencyRank(it.urgency) }.forEachIndexed { index, item ->
                                        if (index > 0) HorizontalDivider()
                                        // A blank web link means no web button for the row.
                                        val web = item.webLink?.takeIf { it.isNotBlank() }
                                        TodoItemRow(
                                            item = item,
                                            busyKey = busyKey,
                                            onOpen = openTodoTarget(item),
                                            onWeb = web?.let { url -> { openTodoWeb(url) } },
                                            openingKey = files.busy,
                                            onAttachment = { a -> openTodoAttachment(item, a) },
                                            onAction = { action -> onTodoAction(item, action) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Copied to a local value so it smart-casts to non-null; a delegated var cannot.
    val current = pending
    if (current != null) {
        val (item, action) = current
        // While any action runs, the dialog cannot be dismissed and both buttons are disabled.
        val inProgress = busyKey != null
        val confirmColor = if (action.destructive == true) KrmTheme.danger else primary
        AlertDialog(
            onDismissRequest = {
                if (!inProgress) {
                    pending = null
                    panelError = null
                }
            },
            confirmButton = {
                TextButton(onClick = { runTodoAction(item, action, inputs) }, enabled = !inProgress) {
                    // Confirm sends the current inputs. On failure runTodoAction keeps the dialog
                    // open, with field errors or a panel error.
                    Text(action.label ?: "Confirmer", color = confirmColor)
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null; panelError = null }, enabled = !inProgress) {
                    Text("Annuler")
                }
            },
            title = { Text(action.label ?: "Confirmer", style = KrmTheme.font(16, FontWeight.Bold)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Shows the title, then the subtitle, or the non-blank summary when there is
                    // no subtitle.
                    Text(listOfNotNull(item.title, item.subtitle ?: item.summary?.takeIf { it.isNotBlank() }).joinToString(""), color = KrmTheme.Gray.g700, style = KrmTheme.bodyFont)
                    // Preview lines are hidden for destructive actions, which matches onTodoAction
                    // opening the dialog for previews only when the action is not destructive.
                    if (action.destructive != true) {
                        PreviewLinesBlock(item.previewLines.orEmpty())
                    }
                    // Required keys only change how labels are rendered. The check that blocks
                    // sending happens in runTodoAction.
                    val requiredKeys = TodoInputRules.requiredKeys(item, action)
                    TodoInputRules.fields(item, action).forEach { (k, label) ->
                        KrmTextField(
                            label = TodoInputRules.label(label, k in requiredKeys),
                            value = inputs[k] ?: "",
                            onValueChange = remember(k) {
                                { v: String ->
                                    inputs = inputs + (k to v)
                                    // Editing a field clears its own error. The remembered lambda
                                    // reads inputs through the delegate when called, so it always
                                    // extends the latest map.
                                    panelFieldErrors = panelFieldErrors - k
                                }
                            },
                            singleLine = false,
                            minLines = 2,
                        )
                        // The field's message is shown directly under its input.
                        panelFieldErrors[k]?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont) }
                    }
                    // An optional server-provided warning, shown only when non-blank.
                    action.confirm?.takeIf { it.isNotBlank() }?.let { Text(it, color = KrmTheme.warning, style = KrmTheme.font(13, FontWeight.Medium)) }
                    // The general error appears only when no field-level error was mapped.
                    panelError?.let { KrmErrorBanner(it) }
                }
            },
        )
    }
}

/**
 * A 999dp corner radius is larger than half the chip's height, which gives a pill shape. The
 * selected chip is filled with the primary color and uses white text.
 */
@Composable
private fun TypeChip(label: String, selected: Boolean, primary: Color, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) primary else primary.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.White else KrmTheme.Gray.g700,
        style = KrmTheme.font(12, FontWeight.SemiBold),
    )
}

/** Item de la boîte unifiée : pastille d'urgence, libellé serveur, date, pièces jointes, actions serveur. */
@Composable
private fun TodoItemRow(
    item: TodoItem,
    busyKey: String?,
    onOpen: (() -> Unit)?,
    onWeb: (() -> Unit)? = null,
    openingKey: String? = null,
    onAttachment: ((LeaveAttachment) -> Unit)? = null,
    onAction: (TodoAction) -> Unit,
) {
    val primary = krmPrimary
    // Only critical and high get a text badge. Low, normal and unknown values get only the dot.
    val urgent = urgencyLabel(item.urgency)
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header row is clickable only when a native target exists.
        Row(
            modifier = Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The dot shows for any non-null urgency, and unknown values use the info color.
            item.urgency?.let { u ->
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(urgencyColor(u))
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.title ?: "", modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900, maxLines = 2, overflow = TextOverflow.Ellipsis, style = KrmTheme.font(14.5, FontWeight.SemiBold))
                    if (urgent != null) {
                        Text(
                            urgent,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(urgencyColor(item.urgency).copy(alpha = 0.12f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = urgencyColor(item.urgency),
                            style = KrmTheme.font(11, FontWeight.SemiBold),
                        )
                    }
                }
                // Joins the non-blank subtitle (or summary) with the formatted date, skipping
                // either part when it is absent.
                val sub = listOfNotNull((item.subtitle ?: item.summary)?.takeIf { it.isNotBlank() }, docFmtDate(item.date)).joinToString("")
                if (sub.isNotEmpty()) Text(sub, color = KrmTheme.Gray.g500, maxLines = 3, overflow = TextOverflow.Ellipsis, style = KrmTheme.captionFont)
                // The warning badge shows only when reviewBadge returns a label for the review
                // count.
                ExpenseQuick.reviewBadge(item.needsReviewCount)?.let { label -> Text(label, modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(KrmTheme.warning.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp), color = KrmTheme.warning, style = KrmTheme.font(11, FontWeight.SemiBold)) }
            }
            // The chevron marks rows that open a native screen.
            if (onOpen != null) {
                Icon(Icons.Filled.ChevronRight, "", modifier = Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
            }
        }
        // Pièces jointes : ouverture via le lecteur de fichiers sensibles.
        item.attachments.orEmpty().forEach { att ->
            val fileKey = "todo-${item.id}-${att.id}"
            // Every attachment is disabled while any file is opening or when no handler is given,
            // which prevents opening files in parallel.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(enabled = openingKey == null && onAttachment != null) {
                    onAttachment?.invoke(att)
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the attachment being opened swaps its icon for a spinner.
                if (openingKey == fileKey) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = primary, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.AttachFile, null, modifier = Modifier.size(14.dp), tint = primary)
                }
                Text(
                    listOfNotNull(LeaveJustification.attachmentTitle(att), LeaveJustification.sizeLabel(att.size)).joinToString(""),
                    color = primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = KrmTheme.captionFont,
                )
            }
        }
        // Actions utilisables servies par le serveur, puis le lien web éventuel.
        val availableActions = item.actions.orEmpty().filter { it.usable }
        // Only usable actions are shown. The row is omitted when there are no actions and no web
        // link.
        if (availableActions.isNotEmpty() || onWeb != null) Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            // An action's spinner shows when busyKey matches the "itemId:actionKey" set by
            // runTodoAction.
            availableActions.forEach { action ->
                val busy = busyKey == "${item.id}:${action.key}"
                val color = if (action.destructive == true) KrmTheme.danger else primary
                // Only primary, non-destructive actions get a filled background. Destructive
                // actions always use the lightly tinted danger style, even when marked primary.
                val primaryCta = action.primary == true && action.destructive != true
                // Clicks are disabled on every action while any action is running, matching the
                // busyKey guard in runTodoAction.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (primaryCta) color
                            else color.copy(alpha = 0.10f)
                        )
                        .clickable(enabled = busyKey == null) { onAction(action) }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val isPrimary = primaryCta
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = if (isPrimary) Color.White else color, strokeWidth = 2.dp)
                    } else {
                        Text(action.label ?: "", color = if (isPrimary) Color.White else color, style = KrmTheme.font(13, FontWeight.SemiBold))
                    }
                }
            }
            // The web button comes after the server actions and uses the handler built from the
            // item's web link.
            if (onWeb != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(KrmTheme.Gray.g100)
                        .clickable(onClick = onWeb)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, modifier = Modifier.size(14.dp), tint = KrmTheme.Gray.g700)
                    Text("", color = KrmTheme.Gray.g700, style = KrmTheme.font(13, FontWeight.SemiBold))
                }
            }
        }
    }
}
