/*
 * Shows one expense report, loaded by id through an ExpenseRepository bound to the current session
 * and kept in the `detail` state. Every write goes through `mutate`, or through one of the edit
 * sheets, and the report returned by the server replaces `detail`, so the screen always draws the
 * last server answer. While the amount is pending, a second effect reloads the report in the
 * ApiCacheBypass context. Dialogs and sheets open from boolean or nullable state fields declared
 * at the top. ExpenseLineRow draws each line, fetches its receipt file when needed and passes it
 * back into `receiptFiles`, and the receipt viewer and the amount sheet read from that map.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.GedThumb
import com.renmefen.mobile.ui.ged.GedViewerDialog
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Détail d'une note de frais : lignes et justificatifs, édition de l'en-tête et
 * des lignes, suppression et soumission pour validation.
 *
 * Chaque action mutatrice renvoie la note à jour, qui remplace le détail affiché.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseDetailScreen(nav: NavController, id: Long) {
    // `s` is used for three things: its session builds the repositories, errorText turns
    // exceptions into messages, and hasCapability gates editing.
    val s = LocalAuthStore.current
    val ac = krmPrimary
    val scope = rememberCoroutineScope()
    // Keyed on the session, so a new session rebuilds both repositories. A null session leaves
    // them null, which load, mutate and the `repo == null` branch all treat as not connected.
    // Because the load effect is keyed on `repo`, a session change also reloads the report.
    val repo = remember(s.session) { s.session?.let { ExpenseRepository(it) } }
    val gedRepo = remember(s.session) { s.session?.let { GedRepository(it) } }

    // Stays null until the first successful load. After that, only a load or a mutation replaces
    // it, so a failed reload keeps the report that was already shown.
    var detail by remember { mutableStateOf<ExpenseDetail?>(null) }
    // Starts true so the spinner shows before the first load. Every path through load sets it to
    // false. Pull-to-refresh uses `refreshing` instead, so the content stays visible during a
    // reload.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // Blocks new mutations and disables the action buttons while a write is running. It is set
    // inside the launched coroutine, not before it.
    var busy by remember { mutableStateOf(false) }
    // Text of the global red banner. Both load and mutate clear it before they call the server.
    var error by remember { mutableStateOf<String?>(null) }
    // Uses rememberSaveable, so the add-line sheet stays open across a configuration change. The
    // other dialog flags use remember and close when that happens.
    var showAddLine by rememberSaveable { mutableStateOf(false) }
    var deleteLineTarget by remember { mutableStateOf<ExpenseLine?>(null) }
    var confirmSubmit by remember { mutableStateOf(false) }
    // The State object is kept so it can be passed as-is to detailHeaderSection. The `linkErrors`
    // delegate below reads and writes the same value in this scope. The map goes from a field key
    // to its message, and this screen reads the key "justificatif".
    val linkErrorsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var linkErrors by linkErrorsState
    var confirmDelete by remember { mutableStateOf(false) }
    /** Édition : l'en-tête de la note et une ligne de frais en détail. */
    var editingReport by remember { mutableStateOf(false) }
    var editingLine by remember { mutableStateOf<ExpenseLine?>(null) }
    /** Justificatif affiché dans la visionneuse. */
    var viewing by remember { mutableStateOf<GedFile?>(null) }
    /** Ligne de revue (montant en attente) en cours de complétion du montant. */
    var completing by remember { mutableStateOf<ExpenseLine?>(null) }
    /** Fichiers justificatifs déjà résolus, par UUID. */
    var receiptFiles by remember { mutableStateOf<Map<String, GedFile>>(emptyMap()) }

    // With no session this sets loading to false and returns, so the not-connected message shows.
    suspend fun load() {
        if (repo == null) {
            loading = false
            return
        }
        // The error is cleared before the call so that a successful retry removes the banner.
        // `detail` is not cleared, so the old content stays while the reload runs.
        error = null
        try {
            detail = repo.detail(id)
        } catch (e: Exception) {
            // On failure `detail` keeps its last value. If it was still null, the `d == null`
            // branch shows this error with a retry button.
            error = s.errorText(e)
        }
        loading = false
    }

    // Runs on first composition and again when the repository or id changes; a key change cancels
    // the load in progress.
    LaunchedEffect(repo, id) { load() }

    /** Tant que le montant est en attente, recharge le détail hors cache toutes les 4 s, selon [ExpenseQuick.shouldPoll]. */
    val amountPending = detail?.amountPending == true
    // Keyed on `amountPending`. When a reload returns a report whose flag has changed, this run is
    // cancelled and a new one starts with the new value. `attempt` counts the reloads done in the
    // current run and is passed to shouldPoll together with the flag.
    LaunchedEffect(amountPending, repo, id) {
        var attempt = 0
        // Checked once with attempt 0 before any wait, so nothing is scheduled when shouldPoll
        // refuses at the start.
        if (!ExpenseQuick.shouldPoll(amountPending, attempt)) return@LaunchedEffect
        while (true) {
            // The wait comes before the reload, so the first reload happens one interval after the
            // pending report was shown.
            delay(ExpenseQuick.POLL_INTERVAL_MS)
            attempt++
            withContext(ApiCacheBypass) {
                load()
            }
            // `amountPending` is the value captured when this run started. The loop ends only when
            // shouldPoll returns false or when a key change cancels the effect.
            if (!ExpenseQuick.shouldPoll(amountPending, attempt)) break
        }
    }

    // Single path for writes whose response is the updated report. `block` gets the repository,
    // and its result replaces `detail`. The call returns silently when there is no session or when
    // `busy` is already true at the moment of the call.
    fun mutate(block: suspend (ExpenseRepository) -> ExpenseDetail) {
        if (repo == null || busy) return
        scope.launch {
            busy = true
            error = null
            // Clears the previous field errors, so only the errors from this call are shown.
            linkErrors = emptyMap()
            try {
                detail = block(repo)
            } catch (e: Exception) {
                // If the exception maps to per-field errors, they go under their fields and the
                // banner shows a generic prompt. If it maps to no field, the banner shows the
                // exception text instead.
                val fields = ExpenseLinks.fieldErrors(e)
                if (fields.isEmpty()) {
                    // Erreur sans champ associé : bannière globale.
                    error = s.errorText(e)
                } else {
                    // Erreurs par champ : affichées sous les champs concernés.
                    linkErrors = fields
                    error = "Corrigez les champs signalés."
                }
            }
            // Reached after both success and a caught failure, so the buttons are enabled again
            // either way.
            busy = false
        }
    }

    val d = detail
    // `editable` comes from the server's canEdit flag and gates attachments, adding lines and
    // deleting lines. `canModify` combines the "hr.expenses.edit_draft" capability with the report
    // through ExpenseEdit.canEdit, and gates the header actions, submission, line editing and
    // amount completion.
    val editable = d?.canEdit == true
    val canModify = ExpenseEdit.canEdit(s.hasCapability("hr.expenses.edit_draft"), d)
    val lines = d?.lines.orEmpty()
    // A null or blank reference falls back to "Note de frais", which is also the title shown while
    // loading.
    val title = d?.reference?.takeIf { it.isNotBlank() } ?: "Note de frais"

    KrmScaffold(
        title = title,
        onBack = { nav.popBackStack() },
    ) {
        // The branch order matters. loading is checked before the session, and a missing report
        // after a failed load shows the error with a retry button.
        when {
            loading -> Center { CircularProgressIndicator(color = ac) }
            repo == null -> Info("Non connecté.")
            // When the report is null and no error is set, the spinner stays instead of an empty
            // screen.
            d == null -> error?.let { KrmErrorState(it, onRetry = { scope.launch { load() } }) }
                ?: Center { CircularProgressIndicator(color = ac) }
            else -> PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // Only the indicator depends on `refreshing`. Because `d` is not null
                        // here, a failed refresh shows the banner above the old content.
                        refreshing = true
                        load()
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The whole State is passed, not its value, so the header section reads the
                    // current field errors.
                    KrmCard(Modifier.padding(16.dp)) { detailHeaderSection(d, ac, linkErrorsState) }
                    ExpenseRiskRow(report = d)

                    // The same banner shows load failures from refresh or polling and errors from
                    // mutations.
                    if (!error.isNullOrBlank()) {
                        Text(
                            error!!,
                            color = KrmTheme.danger,
                            style = KrmTheme.font(12),
                            modifier = Modifier.background(KrmTheme.soft(KrmTheme.danger)).padding(12.dp).fillMaxWidth(),
                        )
                    }

                    SectionHeader("JUSTIFICATIFS")
                    if (editable) {
                        Text(
                            "Ajoutez un ou plusieurs justificatifs : chaque fichier crée une ligne de note de frais. Vous pouvez prendre une photo, importer depuis le téléphone ou choisir un justificatif de la GED.",
                            color = KrmTheme.Gray.g600,
                            style = KrmTheme.font(12),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                        // `files` is always empty, so the field only adds attachments and lists
                        // none. Each batch goes through mutate to createLinesFromFiles on this
                        // report, and the returned report replaces the detail; the batch is capped
                        // at 5 files.
                        DocumentAttachmentField(
                            files = emptyList(),
                            onAttach = { items ->
                                mutate { r -> r.createLinesFromFiles(d.id, items) }
                            },
                            maxFiles = 5,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        )
                    }
                    // Shown whether or not the report is editable, so an attachment error stays
                    // visible after the field is hidden.
                    FieldErrorText(linkErrors["justificatif"])

                    SectionHeader("LIGNES DE FRAIS")
                    if (lines.isEmpty()) {
                        Info("Aucune ligne pour le moment.")
                    } else {
                        Card(colors = CardDefaults.cardColors(containerColor = KrmTheme.cardBackground)) {
                            lines.forEachIndexed { index, line ->
                                if (index > 0) HorizontalDivider(color = KrmTheme.border)
                                // `resolved` comes from the screen cache, so a row that already
                                // fetched its file does not fetch it again. `onComplete` is set
                                // only when the line needs review, the user can modify the report
                                // and the line has a receipt UUID. Otherwise the row shows no
                                // completion link.
                                ExpenseLineRow(
                                    line = line,
                                    linkText = ExpenseLinks.summary(ExpenseLinks.lineAffaire(line, d), ExpenseLinks.lineCustomer(line, d)),
                                    gedRepo = gedRepo,
                                    resolved = line.receiptUuid?.let { receiptFiles[it] },
                                    onResolved = { file ->
                                        line.receiptUuid?.let { key ->
                                            receiptFiles = receiptFiles + (key to file)
                                        }
                                    },
                                    canDelete = editable,
                                    onOpenReceipt = { file -> viewing = file },
                                    onDelete = { deleteLineTarget = line },
                                    canEdit = canModify,
                                    onEdit = { editingLine = line },
                                    amountText = ExpenseQuick.lineAmountText(line, d.amountPending, d.isMine),
                                    review = line.needsReview == true,
                                    onComplete = if (line.needsReview == true &&
                                        canModify &&
                                        line.receiptUuid != null
                                    ) {
                                        { completing = line }
                                    } else null
                                )
                            }
                            // The total is the report's `totalAmount`, as the server sends it; it
                            // is not summed from the lines here.
                            HorizontalDivider(color = KrmTheme.border)
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "Total : " + expenseFmtMoney(d.totalAmount),
                                    color = KrmTheme.Gray.g900,
                                    style = KrmTheme.font(15, FontWeight.Bold),
                                )
                            }
                        }
                    }

                    if (editable) {
                        // Opens ExpenseLineSheet, which adds the line itself and returns the
                        // updated report.
                        Button(
                            onClick = { showAddLine = true },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                        ) { Text("Ajouter une ligne") }
                    }

                    // Shown only when the reason is not blank, whatever the editing rights.
                    if (d.rejectionReason?.isNotBlank() == true) {
                        Text(
                            "Motif de rejet : ${d.rejectionReason}",
                            color = KrmTheme.danger,
                            style = KrmTheme.font(12),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp).background(KrmTheme.soft(KrmTheme.danger)).padding(12.dp).fillMaxWidth(),
                        )
                    }

                    // Actions : éditer l'en-tête, supprimer la note et la soumettre pour validation.
                    if (canModify) {
                        SectionHeader("NOTE")
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            OutlinedButton(
                                onClick = { editingReport = true },
                                enabled = !busy,
                                modifier = Modifier.weight(1f),
                            ) { Text("Modifier") }
                            OutlinedButton(
                                onClick = { confirmDelete = true },
                                enabled = !busy,
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = KrmTheme.danger),
                                border = BorderStroke(1.dp, KrmTheme.danger.copy(alpha = 0.6f)),
                                modifier = Modifier.weight(1f),
                            ) { Text("Supprimer") }
                        }
                        // Disabled while there are no lines. The hint just below explains why.
                        Button(
                            onClick = { confirmSubmit = true },
                            enabled = !busy && lines.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            Text("Soumettre pour validation")
                        }
                        if (lines.isEmpty()) {
                            Text(
                                "Ajoutez au moins un justificatif (une ligne de frais) avant de pouvoir soumettre la note.",
                                color = KrmTheme.Gray.textMuted,
                                style = KrmTheme.font(12),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }

    // Ajout d'une ligne : la note mise à jour remplace le détail.
    if (showAddLine && d != null) {
        // The sheet calls the server itself, outside mutate, so `busy` is not set. Its result
        // replaces the detail and clears stale field errors, the same as a mutation.
        ExpenseLineSheet(
            noteId = d.id,
            onDismiss = { showAddLine = false },
            onAdded = { updated ->
                detail = updated
                linkErrors = emptyMap()
                showAddLine = false
            },
            note = d,
        )
    }

    // Édition de l'en-tête de la note.
    if (editingReport && d != null) {
        // Same contract as the add-line sheet: the returned report replaces the detail and the
        // field errors are cleared.
        ExpenseReportEditSheet(
            note = d,
            onDismiss = { editingReport = false },
            onSaved = { updated ->
                detail = updated
                linkErrors = emptyMap()
                editingReport = false
            },
        )
    }

    // Édition d'une ligne de frais.
    editingLine?.let { line ->
        if (d != null) {
            // The line comes from `editingLine` as it was when editing began; the saved report
            // brings the fresh version of it.
            ExpenseLineEditSheet(
                note = d,
                line = line,
                onDismiss = { editingLine = null },
                onSaved = { updated ->
                    detail = updated
                    linkErrors = emptyMap()
                    editingLine = null
                },
            )
        }
    }

    // Complétion du montant d'une ligne en attente ; la note mise à jour remplace le détail.
    completing?.let { line ->
        if (d != null) {
            // Prefers the file already fetched by the row. Otherwise it falls back to the file the
            // line itself can describe, which may be null.
            val receiptFile = line.receiptUuid?.let { receiptFiles[it] } ?: line.receiptAsGedFile
            // Shown only when a GED repository exists, since the sheet needs it to read the
            // receipt.
            if (gedRepo != null) ExpenseReviewAmountSheet(
                note = d,
                line = line,
                gedRepo = gedRepo,
                receipt = receiptFile,
                onDismiss = { completing = null },
                onOpenReceipt = { file -> viewing = file },
                onSaved = { updated ->
                    detail = updated
                    completing = null
                },
            )
        }
    }

    // Suppression d'une ligne : confirmation puis [removeLine] (réponse = note à jour).
    deleteLineTarget?.let { line ->
        val lineLabel = line.description ?: line.categoryName ?: "Ligne"
        // Example message: "Taxi · 12,50 €" followed by the warning that the receipt is removed
        // with the line.
        AlertDialog(
            onDismissRequest = { deleteLineTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = line
                        deleteLineTarget = null
                        mutate { it.deleteLine(id, target.id) }
                    },
                    enabled = !busy,
                ) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { deleteLineTarget = null }) { Text("Annuler") } },
            title = { Text("Supprimer la ligne ?") },
            text = {
                Text(
                    "$lineLabel · ${expenseFmtMoney(line.amount)}\n\nLe justificatif associé sera également retiré de la note.",
                    style = KrmTheme.bodyFont,
                )
            },
            containerColor = KrmTheme.cardBackground,
        )
    }

    // Soumission pour validation : confirmation puis [submitBlock] (réponse = note à jour).
    if (confirmSubmit) {
        // The confirm button has no enabled flag; a tap while busy does nothing because mutate
        // returns early.
        AlertDialog(
            onDismissRequest = { confirmSubmit = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSubmit = false
                        mutate { it.submit(id) }
                    },
                ) { Text("Soumettre", color = ac) }
            },
            dismissButton = { TextButton(onClick = { confirmSubmit = false }) { Text("Annuler") } },
            title = { Text("Soumettre la note ?") },
            text = {
                Text(
                    "La note (${expenseFmtMoney(d?.totalAmount)}, ${lines.size} ligne" + (if (lines.size > 1) "s" else "") + ") sera transmise pour validation. Vous ne pourrez plus la modifier.",
                    style = KrmTheme.bodyFont,
                )
            },
            containerColor = KrmTheme.cardBackground,
        )
    }

    // Suppression de la note : confirmation puis [deleteDraft], retour à l'écran précédent puisque la note n'existe plus.
    if (confirmDelete) {
        // Not done through mutate, because this delete returns no report to show.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        scope.launch {
                            // On success the screen pops and `busy` stays true, since the screen
                            // is leaving. On failure the error goes to the banner and `busy` is
                            // reset.
                            busy = true
                            error = null
                            try {
                                repo!!.delete(id)
                                nav.popBackStack()
                            } catch (e: Exception) {
                                error = s.errorText(e)
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text("Supprimer", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer la note ?") },
            text = { Text("La note et ses lignes seront supprimées.", style = KrmTheme.bodyFont) },
            containerColor = KrmTheme.cardBackground,
        )
    }

    // Visionneuse du justificatif, avec les justificatifs résolus des autres lignes.
    viewing?.let { file ->
        GedViewerDialog(
            file = file,
            onDismiss = { viewing = null },
            files = lines
                .mapNotNull { ln -> ln.receiptUuid?.let { u -> receiptFiles[u] } },
        )
    }
}

/**
 * Ligne du détail : vignette du justificatif (visionneuse au tap), libellé,
 * montant, édition et suppression.
 *
 * [resolved] est le fichier déjà connu de la page parente ; sinon la ligne le charge
 * par l'UUID du justificatif et le remonte via [onResolved]. Tant qu'il n'est pas
 * résolu, une pastille icône est affichée.
 */
@Composable
internal fun ExpenseLineRow(
    line: ExpenseLine,
    /** Avertissement éventuel sur le lien du justificatif. */
    linkText: String?,
    gedRepo: GedRepository?,
    resolved: GedFile?,
    onResolved: (GedFile) -> Unit,
    canDelete: Boolean,
    onOpenReceipt: (GedFile) -> Unit,
    onDelete: () -> Unit,
    /** Affiche le bouton « modifier ». */
    canEdit: Boolean = false,
    onEdit: () -> Unit = {},
    amountText: String? = expenseFmtMoney(line.amount),
    review: Boolean = false,
    onComplete: (() -> Unit)? = null,
) {
    // Draws one line: a receipt thumbnail or an icon badge, its text, and its action buttons.
    val ac = krmPrimary
    val uuid = line.receiptUuid
    // Rechargé quand l'uuid ou le dépôt change.
    val fetched by produceState(resolved, uuid, gedRepo) {
        if (value == null && uuid != null && gedRepo != null) {
            value = runCatching { gedRepo.file(uuid) }.getOrNull()?.also(onResolved)
        }
    }
    // Falls back to the file built from the line, so the tile can open the viewer before the fetch
    // ends. It then shows the icon badge instead of a thumbnail.
    val file = fetched ?: line.receiptAsGedFile
    Row(
        Modifier
            .fillMaxWidth()
            // Fond d'avertissement pour les lignes à revoir.
            .then(if (review) Modifier.background(KrmTheme.warning.copy(alpha = 0.10f)) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (file != null) {
            // Vignette du justificatif ; tap = visionneuse.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .clickable { onOpenReceipt(file) },
            ) {
                // Thumbnails are drawn only for the fetched file, never for the fallback one.
                if (fetched != null) {
                    GedThumb(fetched!!, gedRepo, Modifier.fillMaxSize())
                } else {
                    Box(Modifier.fillMaxSize().background(ac.copy(alpha = 0.10f)), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Receipt, "Justificatif", tint = ac, modifier = Modifier.size(20.dp))
                    }
                }
            }
        } else {
            // No receipt at all: a grey badge with a car icon for mileage lines and a receipt icon
            // for the others.
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(9.dp)).background(KrmTheme.Gray.g100),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (line.isMileage) Icons.Filled.DirectionsCar else Icons.Filled.ReceiptLong,
                    null,
                    tint = KrmTheme.Gray.g400,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Null parts and a blank category are dropped. With a date and a category the caption
            // reads "date · category"; with only a date it is just the date.
            Text(
                listOfNotNull(expenseFmtDate(line.date), line.categoryName?.takeIf { it.isNotBlank() }).joinToString(" · "),
                color = KrmTheme.Gray.g500,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = KrmTheme.captionFont,
            )
            Text(
                line.description?.takeIf { it.isNotBlank() } ?: "(sans description)",
                color = KrmTheme.Gray.g900,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = KrmTheme.font(15, FontWeight.Medium),
            )
            if (linkText != null) {
                Text(
                    linkText,
                    color = KrmTheme.Gray.g600,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = KrmTheme.font(12),
                )
            }
            when {
                // Mileage is checked first, so a mileage line without a file shows the distance,
                // not "Sans justificatif".
                line.isMileage -> Text(
                    "Indemnité kilométrique · ${expenseFmtKm(line.distanceKm)}",
                    color = KrmTheme.Gray.g600,
                    maxLines = 1,
                    style = KrmTheme.font(12),
                )
                file == null -> Text(
                    "Sans justificatif",
                    color = KrmTheme.Gray.textMuted,
                    maxLines = 1,
                    style = KrmTheme.font(12),
                )
            }
            // Review lines also get a warning background and a warning-coloured amount.
            if (review) {
                // Motif de revue, sinon invite par défaut.
                Text(
                    line.reviewReason?.takeIf { it.isNotBlank() } ?: "Montant à compléter",
                    color = KrmTheme.warning,
                    maxLines = 2,
                    style = KrmTheme.font(12, FontWeight.SemiBold),
                )
                // The link appears only when the parent passed a handler, meaning the line can be
                // completed.
                if (onComplete != null) {
                    Text(
                        "Compléter le montant",
                        color = ac,
                        style = KrmTheme.font(13, FontWeight.SemiBold),
                        modifier = Modifier.clickable { onComplete() }.padding(vertical = 4.dp),
                    )
                }
            }
        }
        // A null `amountText` hides the amount column entirely.
        if (amountText != null) {
            Text(
                amountText,
                color = if (review) KrmTheme.warning else KrmTheme.Gray.g800,
                style = KrmTheme.font(14, FontWeight.SemiBold),
            )
        }
        // The edit button only calls onEdit; the parent opens the sheet.
        if (canEdit) {
            IconButton(onClick = onEdit, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Edit, "Modifier")
            }
        }
        // Controlled by the parent's `editable` flag, not by the capability check used for
        // editing.
        if (canDelete) {
            IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Delete, "Supprimer")
            }
        }
    }
}
