/*
 * Shows one inspection passage: it loads the passage detail and its element results from the
 * repository and hands them, grouped by element, to InspectionDetailScreenContent (summary,
 * invoice, reschedule, signature, elements, finish actions). Here remain the on-site signature
 * and the send-for-remote-signature dialog. All screen state lives in remembered Compose state
 * holders shared with the content. load() refreshes detail and results, and it runs again after
 * the signature. The on-site signature goes through
 * OfflineOutbox.sendOrQueue, which either posts it now or stores it on the device; a null result
 * marks the stored case.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.interventions.SignatureCaptureSheet
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

@Composable
fun InspectionDetailScreen(
    scheduleUuid: String,
    store: AuthStore,
    repo: MaintenanceRepository?,
    nav: NavController,
    chrome: com.renmefen.mobile.ui.ScreenChrome,
) {
    val scope = rememberCoroutineScope()
    val detailState = remember { mutableStateOf<InspectionDetailDto?>(null) }
    var detail by detailState
    val resultsState = remember { mutableStateOf(listOf<InspectionResultDto>()) }
    var results by resultsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    /** Envoi au client pour signature à distance. */
    val sendingRemoteState = remember { mutableStateOf(false) }
    var sendingRemote by sendingRemoteState
    val selectedElementKeyState = remember { mutableStateOf<String?>(null) }
    var selectedElementKey by selectedElementKeyState
    /** True quand "Signer sur place" est ouvert : cache le reste du contenu. */
    val signingOnSiteState = rememberSaveable { mutableStateOf(false) }
    var signingOnSite by signingOnSiteState
    val invoicingState = remember { mutableStateOf(false) }
    val signBusyState = remember { mutableStateOf(false) }
    var signBusy by signBusyState
    // Saveable so the "signature waiting" card survives recreation. Only doSign sets it, and
    // nothing on this screen clears it.
    val signatureQueuedState = rememberSaveable { mutableStateOf(false) }
    var signatureQueued by signatureQueuedState
    // Set by handleWriteError and by the content's write errors, and nothing here resets it, so the
    // read-only banner stays while the screen is composed.
    val writeDisabledState = remember { mutableStateOf(false) }
    var writeDisabled by writeDisabledState
    val refreshingState = remember { mutableStateOf(false) }
    val finishingState = remember { mutableStateOf(false) }
    /** Éléments non conformes décochés : exclus de l'intervention générée. */
    val excludedState = remember { mutableStateOf(setOf<Long>()) }
    val snackbar = remember { SnackbarHostState() }

    // Charge le détail du passage et ses éléments.
    suspend fun load() {
        // Without a repository, nothing is fetched.
        val r = repo ?: return
        try {
            // The two fetches run in sequence. If results fails after detail succeeds, the new
            // detail is kept and the error text is shown.
            detail = r.inspection(scheduleUuid)
            results = detail?.results.orEmpty()
            error = null
        } catch (e: Exception) {
            error = store.errorText(e)
        } finally {
            // In finally, so the spinner stops on both success and failure.
            loading = false
        }
    }

    // Erreur d'écriture : peut bloquer toute écriture sur l'écran.
    fun handleWriteError(e: Throwable) {
        if (e.isMaintForbidden()) writeDisabled = true
        error = store.errorText(e)
    }

    // Runs when the screen enters composition and again whenever an element is opened or closed,
    // so the list and counters show what was saved in the element detail.
    LaunchedEffect(selectedElementKey) { load() }

    // Signature sur place : envoi direct, ou mise en file d'attente hors-ligne.
    fun doSign(png: String, name: String, function: String) {
        val r = repo ?: return
        val s = store.session ?: return
        // Guards against a double submit while a signature is being sent or queued.
        if (signBusy) return
        signBusy = true
        scope.launch {
            val body = PassageSignBody(
                signatoryName = name,
                signatoryFunction = function.ifBlank { null },
                signature = png,
                signedAt = OffsetDateTime.now().withNano(0).toString(),
            )
            try {
                // Suffixe « n° X » pour distinguer les passages dans la file d'attente.
                val n = detail?.passageNumber?.let { " n°$it" } ?: ""
                val label = "Signature du passage$n"
                // POST en direct, ou mise en file d'attente OfflineOutbox si hors-ligne.
                val res = OfflineOutbox.sendOrQueue(
                    s,
                    "inspection_signature",
                    label,
                    "POST",
                    r.signPath(scheduleUuid),
                    body,
                ) { r.signInspection(scheduleUuid, body) }
                signingOnSite = false
                if (res == null) {
                    // Signature enregistrée hors-ligne : envoyée au retour du réseau.
                    signatureQueued = true
                    snackbar.showSnackbar("Pas de réseau : enregistré sur l'appareil. L'envoi partira tout seul au retour du réseau.")
                } else {
                    // Only a live send reloads the page, since a stored signature has not reached
                    // the server yet.
                    load()
                    snackbar.showSnackbar("Bon d'intervention signé")
                }
            } catch (e: Exception) {
                signingOnSite = false
                handleWriteError(e)
            }
            signBusy = false
        }
    }

    KrmScaffold(
        title = "Détail de l'inspection",
        onBack = {
            if (selectedElementKey != null) selectedElementKey = null
            else nav.popBackStack()
        },
        actions = { ScreenChromeActions(chrome) },
        snackbarHostState = snackbar,
    ) { padding ->
        // Éléments du passage : les points groupés par élément, dans l'ordre reçu ; les points sans
        // élément forment le groupe des points de contrôle généraux.
        val byElement = results.groupBy { it.element?.uuid ?: GENERAL_ELEMENT_KEY }
        // Renseigné : statut final, ou mesure seule avec sa valeur (comme InspectionElementRow).
        val answered = results.count {
            it.status in setOf("conform", "non_conform", "not_applicable") ||
                (it.checkpoint?.measurementOnly == true && it.numericValue != null)
        }
        val nonConform = results.count { it.status == "non_conform" }
        val ncElements = results.filter { it.status == "non_conform" }.mapNotNull { it.element }.distinctBy { it.placedElementId ?: it.uuid }
        val d = detail
        val r = repo
        if (d == null || r == null || signingOnSite) Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Before the first load, the spinner or the error with « Réessayer ».
            if (d == null || r == null) LoadableBody(loading = loading, error = error, onRetry = { scope.launch { load() } }) {}
            // Signature sur place : remplace tout le contenu une fois ouverte.
            else SignatureCaptureSheet(
                title = "Signature sur place",
                functionRequired = d.signaturePolicy?.functionRequired == true,
                busy = signBusy,
                onSign = { png, name, fn -> doSign(png, name, fn) },
                onDismiss = { signingOnSite = false },
            )
        } else InspectionDetailScreenContent(
            detailState, scope, r, scheduleUuid, resultsState, store, refreshingState, errorState,
            loadingState, selectedElementKeyState, d, byElement, nav, signatureQueuedState, krmPrimary, answered,
            results.size, nonConform, ncElements, writeDisabledState, snackbar, invoicingState, signingOnSiteState,
            sendingRemoteState, excludedState, finishingState, signBusyState,
        )(padding)

        if (sendingRemote) {
            // The sheet supplies the message to show, and after it the passage is reloaded to
            // reflect its new state.
            PassageSendForSignatureDialog(
                repo, scheduleUuid, detail?.signatureRecipient, detail?.signaturePolicy?.functionRequired == true,
                onDismiss = { sendingRemote = false },
                onSent = { res: PassageSendForSignatureResultDto?, message: String ->
                    sendingRemote = false
                    scope.launch {
                        snackbar.showSnackbar("Demande de signature envoyée à $message")
                        load()
                    }
                },
            )
        }
    }
}
