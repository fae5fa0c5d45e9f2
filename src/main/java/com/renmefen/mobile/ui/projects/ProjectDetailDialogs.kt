/*
 * Draws the project sheet's modal dialogs. Each dialog appears while its MutableState holder,
 * owned by the detail screen, is set. Confirming sends the write through the local run helper: it
 * raises the busy flag, clears the error, performs the write, posts a done message, and reloads
 * the whole project with loadProjectDetail. ConfirmDialog calls onDismiss before onConfirm, so a
 * dialog's state is cleared before its write is launched. The remembered form values are read
 * later inside the launched block.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dialogues de la fiche projet ouverts par les états des sections (avancement, documents, jalons, lots, membres, tâche). */
@Composable
internal fun ProjectDetailDialogs(
    repo: ProjectRepository, scope: CoroutineScope, uuid: String, store: AuthStore, detail: ProjectDetail,
    detailState: MutableState<ProjectDetail?>, errorState: MutableState<String?>, infoState: MutableState<String?>,
    loadingState: MutableState<Boolean>, busyActionState: MutableState<Boolean>, editingProgressState: MutableState<Boolean>,
    unlinkDocState: MutableState<ProjectLinkedDocument?>, linkingDocState: MutableState<Boolean>,
    confirmMilestoneState: MutableState<ProjectMilestone?>, milestoneEditState: MutableState<Pair<Boolean, ProjectMilestone?>?>,
    editingLotState: MutableState<ProjectLot?>, lotEditState: MutableState<Pair<Boolean, ProjectLot?>?>,
    addingMemberState: MutableState<Boolean>, creatingTaskState: MutableState<Boolean>,
) {
    // Lance l'appel, affiche [done] puis recharge la fiche ; l'erreur reste affichée en tête.
    fun run(done: String, block: suspend () -> Unit) {
        // infoState is set only after the block succeeds. loadProjectDetail catches its own
        // errors, so a failed reload shows in errorState while the done message stays set.
        scope.launch {
            busyActionState.value = true
            errorState.value = null
            try {
                block()
                infoState.value = done
                loadProjectDetail(repo, uuid, store, errorState, detailState, loadingState)
            } catch (e: Exception) {
                errorState.value = store.errorText(e)
            }
            // The busy flag is cleared on both paths.
            busyActionState.value = false
        }
    }

    if (editingProgressState.value) {
        // This value is remembered without a key. Because the dialog leaves composition when
        // closed, each opening reseeds it from detail.progress, with null treated as 0.
        val value = remember { mutableStateOf((detail.progress ?: 0).toFloat()) }
        ConfirmDialog("Avancement : ${value.value.toInt()} %", { editingProgressState.value = false }, {
            // A range of 0 to 100 with 19 steps gives 21 stops, so the value snaps to multiples of
            // 5. toInt drops any fraction before the value is sent.
            Slider(value.value, { value.value = it }, valueRange = 0f..100f, steps = 19)
        }) { run("Avancement mis à jour.") { repo.setProgress(uuid, value.value.toInt()) } }
    }
    unlinkDocState.value?.let { doc ->
        ConfirmDialog("Détacher ${doc.label} ?", { unlinkDocState.value = null }) {
            // A null document uuid makes `!!` throw inside the block. run catches it and reports
            // it like any other failure.
            run("Document détaché.") { repo.unlinkDocument(uuid, doc.uuid!!) }
        }
    }
    if (linkingDocState.value) {
        ProjSearchSheet("Lier un document", "Rechercher un devis, une facture…", { linkingDocState.value = false },
            search = { q -> repo.searchDocuments(q).map { KrmPickerItem(it.id, it.text ?: it.documentNumber ?: "Document",
                listOfNotNull(docFmtDate(it.date), docFmtMoney(it.total, detail.currency)).joinToString(" · ").ifBlank { null }) } },
        ) { id, _ -> run("Document lié.") { repo.linkDocument(uuid, id) } }
    }
    confirmMilestoneState.value?.let { ms ->
        ConfirmDialog("Marquer « ${ms.name ?: "Jalon"} » comme terminé ?", { confirmMilestoneState.value = null }) {
            run("Jalon terminé.") { repo.completeMilestone(uuid, ms.id!!) }
        }
    }
    // The pair's Boolean is ignored. A null milestone means a new one is being created, and
    // remember(ms) reseeds the fields when a different milestone is opened.
    milestoneEditState.value?.let { (_, ms) ->
        val name = remember(ms) { mutableStateOf(ms?.name ?: "") }
        // Only the first 10 characters of the stored due date, the date part, are used to prefill
        // the field.
        val due = remember(ms) { mutableStateOf(ms?.dueDate?.take(10) ?: "") }
        ConfirmDialog(if (ms == null) "Nouveau jalon" else "Modifier le jalon", { milestoneEditState.value = null }, {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KrmTextField("Nom", name.value, { name.value = it })
                KrmTextField("Échéance (AAAA-MM-JJ)", due.value, { due.value = it })
            }
        }) {
            // The milestone (null for a new one) and the whole project detail are passed with the
            // trimmed name and due date.
            run("Jalon enregistré.") { repo.saveProjectMilestone(ms, detail, mapOf("name" to name.value.trim(), "due_date" to due.value.trim())) }
        }
    }
    lotEditState.value?.let { (_, lot) ->
        val code = remember(lot) { mutableStateOf(lot?.code ?: "") }
        val name = remember(lot) { mutableStateOf(lot?.name ?: "") }
        ConfirmDialog(if (lot == null) "Nouveau lot" else "Modifier le lot", { lotEditState.value = null }, {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KrmTextField("Code", code.value, { code.value = it })
                KrmTextField("Nom", name.value, { name.value = it })
                // This button clears the dialog state and launches the deletion directly, without
                // going through the dialog's confirm button.
                if (lot != null) TextButton(onClick = { lotEditState.value = null; run("Lot supprimé.") { repo.deleteProjectLot(uuid, lot) } }) {
                    Text("Supprimer le lot")
                }
            }
        }) { run("Lot enregistré.") { repo.saveProjectLot(uuid, lot, mapOf("code" to code.value.trim(), "name" to name.value.trim())) } }
    }
    editingLotState.value?.let { lot ->
        val value = remember(lot) { mutableStateOf((lot.progressPercent ?: 0.0).toFloat()) }
        ConfirmDialog("${lot.label} : ${value.value.toInt()} %", { editingLotState.value = null }, {
            Slider(value.value, { value.value = it }, valueRange = 0f..100f, steps = 19)
        }) { run("Avancement du lot mis à jour.") { repo.setLotProgress(uuid, lot.id!!, value.value.toDouble()) } }
    }
    if (addingMemberState.value) {
        ProjSearchSheet("Ajouter un membre", "Rechercher un utilisateur…", { addingMemberState.value = false },
            search = { q -> repo.searchUsers(q).map { KrmPickerItem(it.id, it.name ?: it.email ?: "Utilisateur #${it.id}", it.email) } },
        ) { id, _ -> run("Membre ajouté.") { repo.addMember(uuid, id, "member") } }
    }
    if (creatingTaskState.value) {
        // The title starts empty on each opening, because the dialog leaves composition when it
        // closes.
        val title = remember { mutableStateOf("") }
        ConfirmDialog("Nouvelle tâche", { creatingTaskState.value = false }, {
            KrmTextField("Titre", title.value, { title.value = it })
        }) { run("Tâche créée.") { repo.createTask(uuid, mapOf("title" to title.value.trim())) } }
    }
}

/** Dialogue de confirmation ; [onConfirm] ferme puis agit. */
@Composable
private fun ConfirmDialog(title: String, onDismiss: () -> Unit, body: (@Composable () -> Unit)? = null, onConfirm: () -> Unit) {
    // Tapping outside or tapping "Annuler" only calls onDismiss. "Valider" dismisses first and
    // then runs onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = body,
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text("Valider") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}
