/*
 * Renders the HR document list as a lazy column whose contents come entirely from Compose state
 * holders passed in by the caller. It can show a notice for accounts without an employee link, one
 * row per loaded document, a spinner during the first load, an empty-state message, and a "Load
 * more" control while more pages remain. Document rows write open failures into the shared error
 * state. Loading more asks the repository for the next page with the current company id and
 * appends the results, and the resulting state writes make the list recompose.
 */
package com.renmefen.mobile.ui.hrdocs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.SensitiveFileOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads these MutableState holders to decide which list items to emit and writes several of them
 * back after a load-more request, so the caller sees the same values. The listControls value is
 * fixed for each instance, and every further page is requested with its filters.
 */
internal class PullToRefreshContent(
    private val filesOpener: SensitiveFileOpener,
    private val authStore: AuthStore,
    private val coroutineScope: CoroutineScope,
    private val listControls: ListControls,
    private val hrRepository: HrDocumentsRepository,
    private val noEmployeeState: MutableState<Boolean>,
    private val itemsState: MutableState<List<HrDocumentItem>>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val metaState: MutableState<ListMetaDto?>,
    private val pageState: MutableState<Int>,
    private val loadingMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxScope,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
                // The notice is independent of the other items, so it can appear above documents
                // that are already loaded.
                if (noEmployeeState.value) {
                    item {
                        Text(
                            "Your account is not linked to an employee record. Ask HR to connect your profile to see your documents.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }

                val documents = itemsState.value
                // Lazy list keys must be unique within the list. A document with a null id falls
                // back to its hash code widened to Long.
                items(
                    count = documents.size,
                    key = { idx -> documents[idx].id ?: documents[idx].hashCode().toLong() },
                ) { idx ->
                    val doc = documents[idx]
                    // All rows share the same opener, auth store and scope, and each one reports
                    // failures through errorState.
                    HrDocumentRow(
                        doc = doc,
                        filesOpener = filesOpener,
                        authStore = authStore,
                        scope = (coroutineScope),
                        onError = { msg -> errorState.value = msg },
                    )
                }

                // The spinner appears only while nothing is loaded yet. A refresh over existing
                // items keeps the rows visible and shows no spinner.
                if (loadingState.value && itemsState.value.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }

                // The empty message needs all four conditions, so a load in progress, a missing
                // employee link or a shown error each suppress it.
                if (!loadingState.value && !noEmployeeState.value &&
                    itemsState.value.isEmpty() && errorState.value == null
                ) {
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Info,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                "No documents",
                                style = MaterialTheme.typography.titleSmall,
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                "There are no documents to show.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // "Load more" item, shown while further pages remain
                val lastPage = metaState.value?.lastPage ?: 1
                // A missing meta gives lastPage 1, which hides the control at page 1. For example,
                // page 2 with lastPage 5 shows it, while page 5 with lastPage 5 does not. It is
                // also hidden while the main load runs.
                if (!loadingState.value && pageState.value < lastPage) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // While loadingMoreState is true the button is replaced by a spinner,
                            // so it cannot be tapped again until that request ends.
                            if (loadingMoreState.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                TextButton(onClick = {
                                    coroutineScope.launch {
                                        loadingMoreState.value = true
                                        // Only the page number changes. For example, page 2
                                        // requests page 3 with the same filters as before.
                                        val nextControls = listControls.copy(page = (pageState.value + 1))
                                        hrRepository.listForCurrentUser(
                                            controls = nextControls,
                                            companyId = authStore.currentCompanyId(),
                                        ).onSuccess { response ->
                                            itemsState.value = itemsState.value + response.items
                                            metaState.value = response.meta
                                            // Uses the page reported by the server when
                                            // safePageOrNull yields one, otherwise advances the
                                            // local counter by one.
                                            pageState.value = (response.meta.safePageOrNull() ?: (pageState.value + 1))
                                            // Each response overwrites the flag, so a later page
                                            // can show or hide the notice.
                                            noEmployeeState.value = response.noEmployee
                                        }.onFailure { err ->
                                            errorState.value = err.message ?: "Could not load more records."
                                        }
                                        // Runs after either outcome, bringing the button back
                                        // after a failure as well as after a success.
                                        loadingMoreState.value = false
                                    }
                                }) {
                                    Text("Load more")
                                }
                            }
                        }
                    }
                }
        }
    }
}
