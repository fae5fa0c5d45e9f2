package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Panneau des coefficients du chiffrage (affaire, appel d'offres ou document) : charge la vue
 * des coefficients puis la rend par [CoefPanelContent]. Un refus d'écriture du serveur
 * (« NOT_EDITABLE », « FORBIDDEN ») ferme le panneau avec son message.
 */
@Composable
internal fun CoefPanelSheet(
    repo: AffaireRepository?,
    store: AuthStore,
    uuid: String,
    group: Int?,
    canWrite: Boolean,
    lockable: Boolean,
    onChanged: suspend () -> Unit,
    onDismiss: (String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val viewState = remember(uuid, group) { mutableStateOf<CoefView?>(null) }
    val refusedState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val doneState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    val busyState = remember { mutableStateOf(false) }
    val editingState = remember { mutableStateOf<CoefEditTarget?>(null) }
    val pushingState = remember { mutableStateOf<Pair<CoefSection, Double>?>(null) }

    LaunchedEffect(uuid, group) {
        loadCoefView(repo, store, uuid, group, viewState, errorState, loadingState, refusedState)
    }
    // Refus du serveur : le panneau se ferme et le message remonte à l'écran.
    LaunchedEffect(refusedState.value) {
        if (refusedState.value) onDismiss(errorState.value)
    }

    KrmModalBottomSheet(
        onDismissRequest = { onDismiss(null) },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Text(
            "Coefficients",
            style = KrmTheme.font(17, FontWeight.Bold),
            color = KrmTheme.Gray.g900,
            modifier = Modifier.padding(horizontal = KrmTheme.spacing),
        )
        Column(Modifier.fillMaxWidth().heightIn(max = 640.dp)) {
            CoefPanelContent(
                repo = repo, store = store, uuid = uuid, group = group, view = viewState.value,
                loading = loadingState.value, canWrite = canWrite, lockable = lockable,
                error = errorState.value, done = doneState.value, scope = scope, viewState = viewState,
                refusedState = refusedState, errorState = errorState, doneState = doneState,
                loadingState = loadingState, busyState = busyState, editingState = editingState,
                pushingState = pushingState, onChanged = onChanged,
                onDone = { doneState.value = it },
            )
        }
    }
}

/** Charge la vue des coefficients ; un refus d'accès ferme le panneau. */
internal suspend fun loadCoefView(
    repo: AffaireRepository?, store: AuthStore, uuid: String, group: Int?,
    viewState: MutableState<CoefView?>, errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>, refusedState: MutableState<Boolean>,
) {
    val r = repo ?: run { loadingState.value = false; return }
    loadingState.value = true
    try {
        viewState.value = r.coefView(uuid, group)
    } catch (e: Exception) {
        coefFailed(e, store, errorState, refusedState)
    }
    loadingState.value = false
}

private fun coefFailed(e: Exception, store: AuthStore, errorState: MutableState<String?>, refusedState: MutableState<Boolean>) {
    errorState.value = store.errorText(e)
    if (e is ApiException && CoefRules.closesPanel(e.code)) refusedState.value = true
}

/** Totaux de l'estimation : déboursé, vente, coefficient moyen, heures et marges. */
@Composable
internal fun CoefTotalsBlock(t: CoefTotals) {
    KrmCard(padding = 12.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Stat("Déboursé", fmtMoney(t.cost), KrmTheme.Gray.g700, Modifier.weight(1f))
            Stat("Vente HT", fmtMoney(t.sell), KrmTheme.Gray.g900, Modifier.weight(1f))
            Stat("Coef.", fmtCoef(t.coef), KrmTheme.Gray.g900, Modifier.weight(1f))
        }
        t.hours?.let { DetailRow("Heures", fmtNum(it)) }
        t.margin?.let { DetailRow("Marge", "${fmtMoney(it)} · ${fmtPct(t.marginRate)}", tint = if (it < 0) KrmTheme.danger else null) }
        t.grossMargin?.let { DetailRow("Marge brute", "${fmtMoney(it)} · ${fmtPct(t.grossMarginRate)}") }
    }
}

/**
 * Une nature (main-d'œuvre, fournitures…) : son coefficient, ses postes, et l'éditeur ouvert
 * sur elle ou sur l'un de ses postes. Le poussage demande une confirmation.
 */
@Composable
internal fun CoefSectionBlock(
    section: CoefSection,
    view: CoefView,
    canWrite: Boolean,
    lockable: Boolean,
    scope: CoroutineScope,
    onDone: (String) -> Unit,
    repo: AffaireRepository?,
    viewState: MutableState<CoefView?>,
    uuid: String,
    group: Int?,
    store: AuthStore,
    onChanged: suspend () -> Unit,
    refusedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    editingState: MutableState<CoefEditTarget?>,
    errorState: MutableState<String?>,
    doneState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    pushingState: MutableState<Pair<CoefSection, Double>?>,
) {
    val busy = busyState.value
    // Réglage verrouillable de la nature, s'il existe.
    val setting = view.settings?.firstOrNull { it.targetType == "nature" && it.nature == section.nature }
    val locked = setting?.isLocked == true

    /** Lance une écriture puis recharge la vue et le chiffrage. */
    fun run(push: Boolean, block: suspend () -> CoefApplied?) {
        if (busy) return
        scope.launch {
            busyState.value = true
            errorState.value = null
            doneState.value = null
            try {
                val r = block()
                editingState.value = null
                pushingState.value = null
                onDone(CoefRules.done(r, push))
                loadCoefView(repo, store, uuid, group, viewState, errorState, loadingState, refusedState)
                onChanged()
            } catch (e: Exception) {
                coefFailed(e, store, errorState, refusedState)
            }
            busyState.value = false
        }
    }

    KrmCard(padding = 12.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    section.label ?: lineNatureLabel(section.nature) ?: section.nature,
                    style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900,
                )
                Text(
                    listOfNotNull(
                        "Déboursé ${fmtMoney(section.cost)}", "Vente ${fmtMoney(section.sell)}",
                        section.hours?.let { "${fmtNum(it)} h" },
                    ).joinToString(" · "),
                    style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                )
            }
            Text("× ${fmtCoef(section.coef)}", style = KrmTheme.font(15, FontWeight.Bold), color = KrmTheme.Gray.g900)
            if (lockable && canWrite && setting != null) {
                IconButton(enabled = !busy, onClick = {
                    val r = repo ?: return@IconButton
                    scope.launch {
                        busyState.value = true
                        errorState.value = null
                        try {
                            val res = r.toggleCoefLock(uuid, setting.id)
                            val cur = viewState.value
                            if (cur != null) viewState.value = cur.copy(settings = cur.settings?.map {
                                if (it.id == setting.id) it.copy(isLocked = res.isLocked ?: !locked) else it
                            })
                        } catch (e: Exception) {
                            coefFailed(e, store, errorState, refusedState)
                        }
                        busyState.value = false
                    }
                }) {
                    Icon(
                        if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
                        if (locked) "Déverrouiller le coefficient" else "Verrouiller le coefficient",
                        tint = if (locked) KrmTheme.warning else KrmTheme.Gray.g400,
                    )
                }
            }
        }
        if (canWrite && !locked) {
            ActionLink("Ajuster le coefficient") { editingState.value = CoefEditTarget.Nature(section) }
        }
        section.posts.orEmpty().forEach { post ->
            KrmDivider()
            val editable = canWrite && post.frozen != true
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = editable && !busy) { editingState.value = CoefEditTarget.Post(section, post) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        listOfNotNull(post.code, post.label).joinToString(" · ").ifBlank { "Poste" },
                        style = KrmTheme.font(13), color = KrmTheme.Gray.g900,
                    )
                    Text(
                        listOfNotNull(
                            post.lines?.let { "$it ligne(s)" }, fmtMoney(post.cost), fmtMoney(post.sell),
                            if (post.frozen == true) "figé" else null,
                        ).joinToString(" · "),
                        style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                    )
                }
                Text("× ${fmtCoef(post.coef)}", style = KrmTheme.font(13, FontWeight.Medium), color = KrmTheme.Gray.g900)
            }
        }

        // Éditeur ouvert sur cette nature ou sur l'un de ses postes.
        val target = editingState.value
        val mine = when (target) {
            is CoefEditTarget.Nature -> target.section.nature == section.nature
            is CoefEditTarget.Post -> target.section.nature == section.nature
            null -> false
        }
        if (target != null && mine) {
            val start = when (target) {
                is CoefEditTarget.Nature -> section.coef
                is CoefEditTarget.Post -> target.post.coef
            }
            val text = remember(target) { mutableStateOf(start?.let { fmtCoef(it) } ?: "") }
            val value = text.value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            KrmDivider()
            KrmTextField(
                if (target is CoefEditTarget.Post) "Coefficient du poste" else "Coefficient de la nature",
                text.value, { text.value = it }, keyboardType = KeyboardType.Decimal,
            )
            val pushing = pushingState.value
            if (pushing != null && pushing.first.nature == section.nature) {
                Text(
                    "Pousser × ${fmtCoef(pushing.second)} sur tous les postes de cette nature ?",
                    style = KrmTheme.captionFont, color = KrmTheme.warningText,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmPrimaryButton("Confirmer", enabled = !busy, modifier = Modifier.weight(1f), onClick = {
                        run(true) { pushSectionCoef(repo, uuid, pushing.first, pushing.second) }
                    })
                    KrmSecondaryButton("Annuler", enabled = !busy, modifier = Modifier.weight(1f), onClick = { pushingState.value = null })
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    KrmPrimaryButton("Appliquer", enabled = !busy && value != null, modifier = Modifier.weight(1f), onClick = {
                        val v = value ?: return@KrmPrimaryButton
                        run(false) {
                            when (target) {
                                is CoefEditTarget.Nature -> setNatureCoef(repo, uuid, target, v)
                                is CoefEditTarget.Post -> setPostCoef(repo, uuid, target, v)
                            }
                        }
                    })
                    KrmSecondaryButton("Annuler", enabled = !busy, modifier = Modifier.weight(1f), onClick = { editingState.value = null })
                }
                if (target is CoefEditTarget.Nature) {
                    KrmSecondaryButton("Pousser sur tous les postes", enabled = !busy && value != null, onClick = {
                        value?.let { pushingState.value = section to it }
                    })
                }
            }
        }
    }
}

/** Frais généraux : libellé, mode et taux, montant. */
@Composable
internal fun OverheadsBlock(overheads: List<CoefOverhead>) {
    Block("Frais généraux") {
        overheads.forEach { o ->
            DetailRow(
                listOfNotNull(o.label ?: "Frais", o.rate?.let { fmtPct(it) }, if (o.frozen == true) "figé" else null).joinToString(" · "),
                fmtMoney(o.amount),
            )
        }
    }
}
