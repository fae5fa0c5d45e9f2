/*
 * Shows the signed-in user's payslips and opens a tapped one as a temporary PDF in an external
 * viewer. PayslipRepository.mine() feeds PayslipLogic.state, and the resulting nullable State
 * drives the header count, the error banner and the list body. load() runs after a purge when the
 * screen is composed, and again on each pull-to-refresh. open() takes openingPeriod as a
 * one-download lock, stores the downloaded file in openedFile and hands it to SensitiveFiles. A
 * lifecycle observer deletes that file on the first resume after a pause, and leaving composition
 * purges again.
 */
package com.renmefen.mobile.ui.payslips

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.SensitiveFiles
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bulletins de paie : pull-to-refresh, header, bandeau d'erreur,
 * chargement / vide. Toucher une ligne télécharge le PDF du bulletin en
 * temporaire puis l'ouvre dans la visionneuse PDF système ; le fichier est
 * supprimé au retour dans l'app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayslipsScreen(nav: androidx.navigation.NavController) {
    val store = com.renmefen.mobile.data.LocalAuthStore.current
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val session = store.session
    // Keyed on the session, so a new session builds a new repository; with no session it is null
    // and both load() and open() return at once.
    val repo = androidx.compose.runtime.remember(session) { store.session?.let { PayslipRepository(it) } }

    // Null means nothing has been listed yet or the last load failed; the body then shows a
    // spinner or the error text instead of a list.
    var state by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<PayslipLogic.State?>(null) }
    var loading by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(true) }
    var refreshing by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    var error by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Period of the download in progress; being non-null is what locks every row.
    var openingPeriod by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // The file last handed to the viewer, kept so the resume handler can delete it.
    var openedFile by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }

    /** Liste via [ApiCacheBypass] (sans cache) et alimente l'état. */
    suspend fun load() {
        val r = repo ?: return
        // The spinner shows only when no state exists; on refresh the current list stays visible
        // under the pull-to-refresh indicator.
        loading = state == null
        error = null
        try {
            // Runs mine() in the ApiCacheBypass context, so the listing is requested without the
            // cache.
            state = withContext(ApiCacheBypass) {
                PayslipLogic.state(r.mine())
            }
        } catch (ex: Exception) {
            error = store.errorText(ex)
            // A failed load clears the list, so the centred error text replaces it rather than the
            // banner.
            state = null
        }
        // Reached on both paths because every Exception is caught above.
        loading = false
    }

    /**
     * Ouvre le PDF du bulletin : garde `period` + un seul téléchargement à
     * la fois, télécharge en temporaire puis ouvre en visionneuse externe.
     */
    fun open(payslip: PayslipItem) {
        val r = repo ?: return
        // A payslip without a period cannot be downloaded, so tapping it does nothing.
        val period = payslip.period ?: return
        // A tap during another download is ignored, which backs up the disabled rows.
        if (openingPeriod != null) return
        openingPeriod = period
        error = null
        scope.launch {
            try {
                val file = r.downloadTemp(context, period)
                openedFile = file
                SensitiveFiles.open(context, file, "application/pdf")
            } catch (ex: ApiException) {
                // Unauthenticated errors get the store's text; other API failures get the message
                // from PayslipLogic.downloadError.
                error = if (ex.isUnauthenticated) store.errorText(ex) else PayslipLogic.downloadError(ex)
            } catch (ex: Exception) {
                error = store.errorText(ex)
            }
            // The lock is released once SensitiveFiles.open returns or a failure is caught, not
            // when the viewer is closed.
            openingPeriod = null
        }
    }

    // purge au mount (PDF résiduel d'une session précédente) + 1er load
    androidx.compose.runtime.LaunchedEffect(repo) {
        PayslipLogic.purge(context)
        load()
    }
    // Reprise d'app (retour de la visionneuse externe) → purge le PDF ouvert.
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // The observer is built once per lifecycle owner; this wrapper lets it read the current
    // openedFile instead of the value captured at creation.
    val openedFileState = androidx.compose.runtime.rememberUpdatedState(openedFile)
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        // Example: tap a row, the PDF opens and ON_PAUSE sees openedFile set, so this becomes
        // true; returning triggers ON_RESUME, which deletes the file and resets the flag. A pause
        // with no file open leaves the flag false and deletes nothing.
        var backgrounded = false
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE && openedFileState.value != null) {
                backgrounded = true
            }
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME && backgrounded) {
                backgrounded = false
                openedFileState.value?.let { it.delete() }
                openedFile = null
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Detaches the observer when the owner changes or the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    androidx.compose.runtime.DisposableEffect(Unit) {
        // A second purge when the screen is left, covering a file never cleared by the resume
        // handler.
        onDispose { PayslipLogic.purge(context) }
    }

    // For example, three listed items give "3 bulletin(s)"; a null or Empty state shows no count.
    val count = when (val s = state) {
        is PayslipLogic.State.Listed -> "${s.items.size} bulletin(s)"
        is PayslipLogic.State.Disabled -> "Indisponible"
        else -> null
    }
    KrmScaffold { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            KrmPageHeader(Icons.Filled.RequestQuote, "Bulletins de paie", count)
            // The banner appears only above an existing state; with no state the error is shown
            // centred in the body instead.
            if (state != null && error != null) {
                KrmErrorBanner(error!!, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
            }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        // load() catches its own errors, so refreshing always returns to false.
                        refreshing = true
                        load()
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                when (val s = state) {
                    null -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (loading) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = krmPrimary)
                            } else if (error != null) {
                                Text(error!!, modifier = Modifier.padding(16.dp), color = KrmTheme.Gray.g500, style = KrmTheme.font(12))
                            }
                        }
                    }
                    is PayslipLogic.State.Disabled -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(s.message, modifier = Modifier.padding(horizontal = 24.dp), color = KrmTheme.Gray.g400, style = KrmTheme.font(12))
                        }
                    }
                    is PayslipLogic.State.Empty -> {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(s.message, modifier = Modifier.padding(horizontal = 24.dp), color = KrmTheme.Gray.g400, style = KrmTheme.font(12))
                        }
                    }
                    is PayslipLogic.State.Listed -> {
                        // A Listed state with no items gets a fixed message, separate from the
                        // Empty state's own message.
                        if (s.items.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Aucun bulletin de paie.", color = KrmTheme.Gray.g400, style = KrmTheme.font(13))
                            }
                        } else {
                            LazyColumn(Modifier.fillMaxSize()) {
                                // Rows are keyed by period, so every listed item must carry a
                                // non-null period.
                                items(s.items, key = { it.period!! }) { p ->
                                    PayslipRow(
                                        p = p,
                                        busy = openingPeriod != null && openingPeriod == p.period,
                                        // Seul un téléchargement en cours verrouille la ligne.
                                        enabled = openingPeriod == null,
                                        onClick = { open(p) },
                                    )
                                    Divider(color = KrmTheme.Gray.g100, thickness = 1.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless row; the parent derives busy and enabled from openingPeriod and passes the tap back
 * through onClick.
 */
@Composable
private fun PayslipRow(
    p: PayslipItem,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // While any download runs, enabled is false for every row, so no row accepts a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(krmPrimary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // Only the row whose period is being downloaded swaps its icon for a spinner.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = krmPrimary)
            } else {
                Icon(Icons.Filled.RequestQuote, contentDescription = null, modifier = Modifier.size(18.dp), tint = krmPrimary)
            }
        }
        Text(PayslipLogic.title(p), modifier = Modifier.weight(1f), color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold))
        // The badge appears only for a non-blank status label and always uses the "draft" key.
        p.statusLabel?.takeIf { it.isNotBlank() }?.let { lbl ->
            KrmBadge(null, lbl, key = "draft")
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
    }
}
