/*
 * Builds the content of an archives screen as a lambda that receives outer padding. The lambda
 * draws a search bar bound to the query state above a lazy list. The list shows an error banner,
 * then a loading or empty placeholder, then one ArchiveRowItem per archived row. The caller owns
 * all the state holders: this code only writes query, and it hands page, confirm and busy down to
 * each row.
 */
package com.renmefen.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Returns a lambda instead of drawing directly, so it fits any content slot that passes in
 * PaddingValues.
 */
private fun archivesScreenContent(
    noun: String,
    query: MutableState<String>,
    error: MutableState<String?>,
    page: MutableState<ArchivePage?>,
    loading: MutableState<Boolean>,
    confirm: MutableState<ArchiveRow?>,
    busy: MutableState<Boolean>,
): @Composable ((PaddingValues) -> Unit) =
                { pad ->
                    Column(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(pad),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = androidx.compose.ui.Alignment.Start,
                    ) {
                        // Typing only updates query.value; nothing in this lambda starts a reload.
                        KrmSearchBar(
                            query = query.value,
                            onQueryChange = { query.value = it },
                            modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(vertical = 8.dp),
                            placeholder = "Rechercher dans les archives…",
                        )
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = KrmTheme.spacing),
                        ) {
                            // The banner sits above the rows, so a failed reload still shows the
                            // previously loaded rows under it.
                            error.value?.let { e ->
                                item { KrmErrorBanner(e) }
                            }
                            // orEmpty makes a null page count as zero rows, so the checks below
                            // need no null handling.
                            val rows = page.value?.items.orEmpty()
                            when {
                                // The spinner appears only before the first page arrives; once a
                                // page exists, reloads keep the old rows on screen.
                                loading.value && page.value == null -> {
                                    item { KrmLoading() }
                                }
                                // The empty message is suppressed while an error is set, so a
                                // failed first load shows only the banner.
                                rows.isEmpty() && error.value == null -> {
                                    item { KrmEmptyState(message = "Aucun élément archivé.") }
                                }
                            }
                            // LazyColumn keys must be unique, so each uuid must appear once per
                            // page; keying by uuid keeps item state with its row when rows are
                            // removed.
                            items(
                                count = rows.size,
                                key = { i -> rows[i].uuid },
                            ) { i ->
                                ArchiveRowItem(
                                    row = rows[i],
                                    noun = noun,
                                    page = page,
                                    confirm = confirm,
                                    busy = busy,
                                )
                            }
                        }
                    }
                }
