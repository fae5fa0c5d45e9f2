/*
 * Shows one inspection passage: it loads the passage detail and its element results from the
 * repository, lists the elements whose status is not OK, and lets the user open one element,
 * invoice the passage, reschedule it, send it for remote signature or sign it on site. All screen
 * state lives in remembered Compose variables. load() refreshes detail and results, and it runs
 * again after each successful action. The on-site signature goes through
 * OfflineOutbox.sendOrQueue, which either posts it now or stores it on the device; a null result
 * marks the stored case.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.OfflineOutbox
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.interventions.SignatureCaptureSheet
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
    var detail by remember { mutableStateOf<InspectionDetailDto?>(null) }
    var results by remember { mutableStateOf(listOf<InspectionResultDto>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var rescheduling by remember { mutableStateOf(false) }
    /** Envoi au client pour signature à distance. */
    var sendingRemote by remember { mutableStateOf(false) }
    var selectedElementKey by remember { mutableStateOf<String?>(null) }
    /** True quand "Signer sur place" est ouvert : cache le reste du contenu. */
    var signingOnSite by rememberSaveable { mutableStateOf(false) }
    var invoicing by remember { mutableStateOf(false) }
    var signBusy by remember { mutableStateOf(false) }
    // Saveable so the "signature waiting" banner survives recreation. Only doSign sets it, and
    // nothing on this screen clears it.
    var signatureQueued by rememberSaveable { mutableStateOf(false) }
    // Only handleWriteError sets this, and nothing here resets it, so the read-only banner stays
    // while the screen is composed.
    var writeDisabled by remember { mutableStateOf(false) }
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

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Créer la facture depuis le passage.
    fun doInvoice() {
        val r = repo
        // The invoicing flag blocks a second tap from starting another invoice request while one
        // is in flight.
        if (r == null || invoicing) return
        invoicing = true
        scope.launch {
            try {
                val ref = r.invoiceFromInspection(scheduleUuid)
                // Recharge le détail du passage.
                load()
                val msg = "Facture ${ref.number ?: ""} créée".trim()
                // showSnackbar suspends until the snackbar is dismissed or its action is tapped,
                // so invoicing stays true until then.
                val action = snackbar.showSnackbar(msg, "Voir la facture")
                if (action == SnackbarResult.ActionPerformed) {
                    // Navigation happens only when the returned reference carries a document uuid.
                    ref.documentUuid?.let { nav.navigate("documents/$it") }
                }
            } catch (e: Exception) {
                error = store.errorText(e)
            }
            // This sits outside the try, so the flag clears after both success and error.
            invoicing = false
        }
    }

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
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            LoadableBody(loading = loading, error = error, onRetry = { scope.launch { load() } }) {
                // If the detail never loaded, nothing is drawn beyond what LoadableBody shows for
                // the error.
                val d = detail ?: return@LoadableBody
                InspectionHeaderCard(
                    detail = d,
                    invoicing = invoicing,
                    onReschedule = { rescheduling = true },
                    onInvoice = { doInvoice() },
                    onSendForSignature = { sendingRemote = true },
                    onSignOnSite = {
                        selectedElementKey = null
                        signingOnSite = true
                    },
                )

                // Signature sur place : remplace tout le contenu une fois ouverte.
                if (signingOnSite) {
                    SignatureCaptureSheet(
                        title = "Signature sur place",
                        functionRequired = d.signaturePolicy?.functionRequired == true,
                        busy = signBusy,
                        onSign = { png, name, fn -> doSign(png, name, fn) },
                        onDismiss = { signingOnSite = false },
                    )
                    // The early return hides the banners and the element list while signing.
                    return@LoadableBody
                }

                // Écriture bloquée : avertissement global.
                if (writeDisabled) {
                    WriteBlockedBanner(modifier = Modifier.padding(horizontal = 16.dp))
                }

                // Signature sur place enregistrée hors-ligne : en attente du prochain envoi.
                if (signatureQueued) {
                    WaitingSyncBanner(
                        title = "Signature en attente",
                        detail = "Enregistrée sur l'appareil. L'envoi partira tout seul au retour du réseau.",
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }

                // The selection is resolved from its key on each composition. If a reload drops
                // that element, the list shows again. A row with a null elementKey cannot be
                // opened.
                val selected = selectedElementKey
                    ?.let { key -> results.find { it.id.toString() == key } }
                if (selected != null) {
                    InspectionElementDetail(
                        result = selected,
                        onBack = { selectedElementKey = null },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(
                            horizontal = 16.dp, vertical = 8.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Rows with status "ok" in any letter case are hidden, so only elements
                        // needing attention are listed.
                        items(
                            results.filter { !it.status.equals("ok", ignoreCase = true) },
                            key = { it.id },
                        ) { result ->
                            InspectionElementRow(
                                el = result.element,
                                group = listOf(result),
                                onClick = { selectedElementKey = result.id.toString() },
                            )
                        }
                    }
                }
            }

            if (rescheduling) {
                // On confirm, this screen only shows the chosen date and reloads the passage.
                RescheduleDialog(
                    repo, scheduleUuid,
                    onDismiss = { rescheduling = false },
                    onConfirm = { date: String ->
                        rescheduling = false
                        scope.launch {
                            snackbar.showSnackbar("Passage reporté au $date")
                            load()
                        }
                    },
                )
            }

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
}
