/*
 * Shows the signed-in employee's personal information: the address, family and bank details
 * currently on file, plus the change requests already submitted. Screen state lives in remembered
 * Compose variables. The local `load` function is the one place that writes `page`, `noEmployee`,
 * `error` and the two progress flags, and it is called on first display, on a new refresh token,
 * on pull-to-refresh and after a cancel attempt. The kind rows switch `editing` and `notice`
 * through callbacks. Cancelling goes through a confirm dialog that calls the repository and then
 * reloads.
 */
package com.renmefen.mobile.ui.personalinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/**
 * Each time `refreshToken` changes to a non-zero value, the screen reloads without the caller
 * holding any state of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalInfoScreen(repository: PersonalInfoRepository, store: AuthStore, refreshToken: Long) {
    // The last page loaded successfully. A `Failed` result leaves it as is, so the old content
    // stays on screen under the error banner.
    var page by remember { mutableStateOf<PersonalInfoPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Set to true only by a `NoEmployee` result and back to false only by `Data`; a failure leaves
    // it unchanged.
    var noEmployee by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The kind whose row is in edit mode, or null when no row is. Every row receives it along with
    // its own kind.
    var editing by remember { mutableStateOf<String?>(null) }
    // A non-null request shows the confirm dialog at the end of this function; clearing it closes
    // the dialog.
    var toCancel by remember { mutableStateOf<PiRequest?>(null) }
    val scope = rememberCoroutineScope()

    // `fromRefresh` picks which flag shows progress. A pull gesture uses `refreshing`, which
    // drives the `PullToRefreshBox` indicator. Every other caller uses `loading`. Both flags are
    // cleared once a result arrives, whichever case it is.
    suspend fun load(fromRefresh: Boolean) {
        if (fromRefresh) {
            refreshing = true
        } else {
            loading = true
        }
        // Clearing the error before fetching removes a stale banner; a `Failed` result sets it
        // again.
        error = null
        when (val loaded = repository.load(store.myEmployeeUuid())) {
            is Loaded.NoEmployee -> {
                page = null
                noEmployee = true
            }
            is Loaded.Failed -> error = loaded.message
            is Loaded.Data -> {
                page = loaded.page
                noEmployee = false
            }
        }
        loading = false
        refreshing = false
    }

    // Keyed on the repository, so this runs on first composition and again only if a different
    // repository instance is passed.
    LaunchedEffect(repository) { load(false) }
    // Re-fetch when another screen asks for a fresh read; the initial token is skipped
    // because the effect above already performs the first load.
    LaunchedEffect(refreshToken) {
        if (refreshToken != 0L) load(false)
    }

    // A local `val` can be smart-cast to non-null inside the list below; the delegated `page`
    // property cannot.
    val p = page

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            KrmPageHeader(
                icon = Icons.Filled.Badge,
                title = "Mes informations",
                subtitle = if (noEmployee) {
                    "Indisponible"
                } else {
                    "Adresse, situation familiale, RIB"
                },
            )

            error?.let {
                KrmErrorBanner(
                    it,
                    modifier = Modifier
                        .padding(horizontal = KrmTheme.spacing)
                        .padding(bottom = 8.dp),
                )
            }

            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { scope.launch { load(true) } },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = KrmTheme.spacing,
                        end = KrmTheme.spacing,
                        top = 4.dp,
                        bottom = 40.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
                ) {
                    // The placeholder appears only before any page exists. Later reloads keep the
                    // old rows visible instead of blanking them.
                    if (loading && p == null) {
                        item { KrmLoadingState(label = "Chargement des informations…") }
                    }

                    if (noEmployee) {
                        item { KrmEmptyState(message = "Profil RH indisponible pour ce compte.") }
                    }

                    notice?.let { text ->
                        item { KrmNoticeCard(text) }
                    }

                    if (p != null) {
                        item { PersonalInfoIntro() }

                        // A kind gets a row if it is open for a new request or already has a value
                        // on file. For example, bank with no bank line and not open is skipped.
                        val kinds = PersonalInfoLogic.openKinds(p)
                        for (kind in PersonalInfoLogic.KINDS) {
                            // Any kind other than address or family is rendered as a bank line.
                            val current = when (kind) {
                                "address" -> PersonalInfoLogic.addressLine(p.current?.address)
                                "family" -> PersonalInfoLogic.familyLine(p.current?.family)
                                else -> PersonalInfoLogic.bankLine(p.current?.bank)
                            }
                            if (kind !in kinds && current == null) continue
                            val pending = PersonalInfoLogic.pendingFor(p, kind)
                            // A stable key per kind keeps each row's composition state attached to
                            // the right kind when other rows appear or disappear.
                            item(key = "kind-$kind") {
                                // Opening or closing an editor clears the notice, and a successful
                                // submit closes the editor and posts the confirmation. Only one
                                // kind is therefore ever marked as editing.
                                PersonalInfoKindRow(
                                    kind = kind,
                                    current = current,
                                    pending = pending,
                                    page = p,
                                    open = kind in kinds,
                                    editing = editing,
                                    onEdit = { editing = kind; notice = null },
                                    onClose = { editing = null; notice = null },
                                    onSubmitted = {
                                        editing = null
                                        notice = "Demande transmise au service RH."
                                    },
                                )
                            }
                        }

                        val requests = p.requests ?: emptyList()
                        if (requests.isNotEmpty()) {
                            item { PersonalInfoRequestsHeader(requests) }
                            // Keyed by request uuid. A request without one falls back to "r" plus
                            // its index, e.g. "r2" for the third item.
                            items(
                                count = requests.size,
                                key = { abs -> requests[abs].uuid ?: "r$abs" },
                            ) { abs -> PersonalInfoRequestRow(requests[abs], onCancel = { toCancel = it }) }
                        }
                    }
                }
            }
        }
    }

    // The pending request is copied to `req` before `toCancel` is cleared. The dialog then closes
    // at once while the coroutine keeps the request to cancel.
    toCancel?.let { request ->
        KrmConfirmDialog(
            title = "Annuler cette demande ?",
            message = "${personalInfoKindLabel(request.kind)} — ${personalInfoStatusLabel(request.status)}.",
            confirmLabel = "Annuler la demande",
            destructive = true,
            onConfirm = {
                val req = toCancel
                toCancel = null
                if (req != null) scope.launch {
                    // Uses the same employee uuid as `load`, so the cancel targets the list that
                    // is on screen.
                    val r = repository.cancelRequest(store.myEmployeeUuid(), req)
                    // Reloads after both success and failure, so the request list reflects what
                    // the server now holds. The outcome is set after it, as the reload clears the
                    // error at its start.
                    load(false)
                    // An `HttpException` message is shown when it has one. Any other failure, or
                    // one with no message, shows the generic refusal text.
                    r.fold(
                        onSuccess = { notice = "Demande annulée." },
                        onFailure = { t ->
                            error = if (t is com.renmefen.mobile.data.HttpException) t.message ?: "Annulation refusée."
                            else "Annulation refusée."
                        },
                    )
                }
            },
            onDismiss = { toCancel = null },
        )
    }
}
