/*
 * Bottom sheets and helpers that change a costing sheet through AffaireRepository: editing or
 * deleting a line, adding a section or comment, downloading a lot preview and placing an armed
 * catalog product. Each write runs in the caller's coroutine scope and uses a busy flag to ignore
 * a second tap. On success it puts the sheet returned by the repository into the shared data
 * holder so the screen redraws from it. On failure, store.errorText turns the exception into text
 * for the error holder the caller passed in, and the sheet stays open.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.SensitiveFiles
import com.renmefen.mobile.ui.theme.KrmTheme

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fiche d'une ligne du chiffrage. Modifiable : désignation, quantité, déboursé unitaire et
 * coefficient, ou suppression. Sinon (appel d'offres, justification) : lecture seule.
 */
@Composable
internal fun ChiffrageLineEditSheet(
    line: ChiffrageLine,
    editable: Boolean,
    repo: AffaireRepository,
    uuid: String,
    store: AuthStore,
    scope: CoroutineScope,
    data: MutableState<AffaireChiffrage?>,
    dialogError: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // The field states are keyed on line.id, so reopening the sheet for another line starts from
    // that line's values, while recomposition keeps what was typed. Numbers are formatted back to
    // text for editing, and a null value gives an empty field.
    val designation = remember(line.id) { mutableStateOf(line.designation.orEmpty()) }
    val quantity = remember(line.id) { mutableStateOf(line.quantity?.let { fmtNum(it) } ?: "") }
    val costUnit = remember(line.id) { mutableStateOf(line.costUnit?.let { fmtNum(it) } ?: "") }
    val coef = remember(line.id) { mutableStateOf(line.coef?.let { fmtCoef(it) } ?: "") }
    val busy = remember(line.id) { mutableStateOf(false) }

    /** Appel au dépôt : la feuille renvoyée remplace l'affichage, puis la fiche se ferme. */
    fun send(block: suspend () -> AffaireChiffrage) {
        // A call made while another is in flight is ignored. On success the returned sheet
        // replaces data and the sheet is dismissed; on failure it stays open with the message.
        // busy is reset in both cases.
        if (busy.value) return
        scope.launch {
            busy.value = true
            dialogError.value = null
            try {
                data.value = block()
                onDismiss()
            } catch (e: Exception) {
                dialogError.value = store.errorText(e)
            }
            busy.value = false
        }
    }

    // Accepts a decimal comma, so " 12,5 " gives 12.5; empty or unreadable text gives null.
    fun num(s: String) = s.trim().replace(',', '.').toDoubleOrNull()

    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Edit mode shows a fixed title. Read-only mode shows the designation, or "Ligne" when
            // it is blank.
            Text(
                if (editable) "Modifier la ligne" else line.designation?.takeIf { it.isNotBlank() } ?: "Ligne",
                style = KrmTheme.font(17, FontWeight.Bold), color = KrmTheme.Gray.g900,
            )
            dialogError.value?.let { KrmErrorBanner(it) }
            if (editable) {
                KrmTextField("Désignation", designation.value, { designation.value = it }, singleLine = false)
                // Sections and comment lines carry text only, so their numeric fields are neither
                // shown nor sent.
                if (line.type != "section" && line.type != "text") {
                    KrmTextField("Quantité", quantity.value, { quantity.value = it }, keyboardType = KeyboardType.Decimal)
                    KrmTextField("Déboursé unitaire", costUnit.value, { costUnit.value = it }, keyboardType = KeyboardType.Decimal)
                    KrmTextField("Coefficient", coef.value, { coef.value = it }, keyboardType = KeyboardType.Decimal)
                }
                // Save stays disabled while busy or while the designation is blank, because the
                // designation is always sent, trimmed.
                KrmPrimaryButton("Enregistrer", enabled = !busy.value && designation.value.isNotBlank(), onClick = {
                    val fields = buildMap<String, Any?> {
                        put("designation", designation.value.trim())
                        if (line.type != "section" && line.type != "text") {
                            // A numeric field that num cannot read is left out of the map rather
                            // than sent as null. For example, quantity "3,5" sends 3.5, but an
                            // empty field sends no quantity key at all.
                            num(quantity.value)?.let { put("quantity", it) }
                            num(costUnit.value)?.let { put("cost_unit", it) }
                            num(coef.value)?.let { put("coef", it) }
                        }
                    }
                    send { repo.updateChiffrageLine(uuid, line.id, fields) }
                })
                // Deletion goes through the same send path, so it also closes the sheet on
                // success. No confirmation is asked first.
                KrmSecondaryButton("Supprimer la ligne", enabled = !busy.value, accent = KrmTheme.danger, onClick = {
                    send { repo.deleteChiffrageLine(uuid, line.id) }
                })
            } else {
                // Quantity and unit are joined by a space, and whichever of the two is null is
                // skipped.
                DetailRow("Quantité", listOfNotNull(fmtNum(line.quantity), line.unit).joinToString(" "))
                DetailRow("Déboursé unitaire", fmtMoney(line.costUnit))
                DetailRow("Coefficient", fmtCoef(line.coef))
                DetailRow("Vente unitaire", fmtMoney(line.sellUnit))
                DetailRow("Total vente", fmtMoney(line.netSell), bold = true)
                line.notes?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
                }
            }
        }
    }
}

/** Ajout d'une section ou d'un commentaire ([type] « section » ou « text ») à un lot. */
@Composable
internal fun ChiffrageNewLineSheet(
    type: String,
    groupIndex: Int,
    repo: AffaireRepository,
    uuid: String,
    store: AuthStore,
    scope: CoroutineScope,
    data: MutableState<AffaireChiffrage?>,
    onDismiss: () -> Unit,
) {
    // The text is keyed on type and lot, so switching between section and comment, or moving to
    // another lot, clears the field. busy and error are not keyed.
    val text = remember(type, groupIndex) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val section = type == "section"
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing).padding(bottom = KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                if (section) "Nouvelle section" else "Nouveau commentaire",
                style = KrmTheme.font(17, FontWeight.Bold), color = KrmTheme.Gray.g900,
            )
            error.value?.let { KrmErrorBanner(it) }
            KrmTextField(if (section) "Titre de la section" else "Commentaire", text.value, { text.value = it }, singleLine = section)
            // The button's enabled flag is the only guard against a second tap here.
            KrmPrimaryButton("Ajouter", enabled = !busy.value && text.value.isNotBlank(), onClick = {
                scope.launch {
                    busy.value = true
                    error.value = null
                    try {
                        // The new line is sent with its lot index, its type and its trimmed text,
                        // and the returned sheet replaces data before the sheet closes.
                        data.value = repo.addChiffrageLine(uuid, mapOf(
                            "group_index" to groupIndex, "type" to type, "designation" to text.value.trim()))
                        onDismiss()
                    } catch (e: Exception) {
                        error.value = store.errorText(e)
                    }
                    busy.value = false
                }
            })
        }
    }
}

/** Télécharge l'aperçu PDF d'un lot puis l'ouvre dans le lecteur externe. */
internal fun openChiffragePreview(
    context: Context, session: SessionStore.Session, base: String, uuid: String, group: Int,
    scope: CoroutineScope, store: AuthStore, busy: MutableState<Boolean>, error: MutableState<String?>,
) {
    // A second tap while a download runs is ignored.
    if (busy.value) return
    scope.launch {
        busy.value = true
        try {
            val bytes = chiffragePreviewPdf(session, base, uuid, group)
            // The file lives in a documents folder of the app cache, which is created if missing.
            // Its name is built from uuid and lot, so previewing the same lot again overwrites the
            // earlier file.
            val file = File(File(context.cacheDir, "documents").apply { mkdirs() }, "chiffrage-$uuid-$group.pdf")
            file.writeBytes(bytes)
            // SensitiveFiles.open receives the written file together with the PDF MIME type.
            SensitiveFiles.open(context, file, "application/pdf")
        } catch (e: Exception) {
            // Errors from the download, the write or the open all land in the same banner, and
            // busy is cleared afterwards either way.
            error.value = store.errorText(e)
        }
        busy.value = false
    }
}

/** Pose l'article armé à la place de [line] (dans une section, sinon dessous). */
internal fun placeChiffrageProduct(
    scope: CoroutineScope, repo: AffaireRepository, uuid: String, store: AuthStore,
    data: MutableState<AffaireChiffrage?>, placing: MutableState<Pair<ChiffrageProductHit, Double>?>,
    placeBusy: MutableState<Boolean>, error: MutableState<String?>, line: ChiffrageLine,
) {
    // Nothing happens unless a product is armed and no placement is already running.
    val (hit, qty) = placing.value ?: return
    if (placeBusy.value) return
    scope.launch {
        placeBusy.value = true
        try {
            // The target is computed from the tapped line and that line's own lot index. placing
            // is cleared only on success, so after an error the product stays armed and the user
            // can tap again.
            data.value = repo.addChiffrageProduct(uuid, hit.id, qty, ChiffrageTarget.plan(line, line.groupIndex))
            placing.value = null
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        placeBusy.value = false
    }
}
