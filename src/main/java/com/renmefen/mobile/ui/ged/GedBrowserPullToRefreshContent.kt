/*
 * Builds the scrollable body of the document browser as an object that is itself a composable
 * function of a BoxScope, so it can be passed wherever such a content lambda is expected. The
 * constructor captures the screen's fixed inputs together with many MutableState holders, which
 * are shared with the screen and with the header, row, list and load-more composables placed in
 * the list. invoke remembers a LazyListScope block and hands it to a full-size LazyColumn. The
 * block lays out, in order, the header, an optional restricted notice, the folder section, the
 * file section, a load-more item, and then either an empty-folder notice or a loading notice.
 */
package com.renmefen.mobile.ui.ged

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type directly, so an instance is the content lambda; the BoxScope
 * argument passed to invoke is not read.
 */
internal class GedBrowserPullToRefreshContent(
    private val showPageHeader: Boolean,
    private val pickerMode: Boolean,
    private val tenantName: String,
    private val onNavigateTo: (Long, String) -> Unit,
    private val relativeRootId: Long?,
    private val folderId: Long?,
    private val relativeRootName: String,
    private val primary: Color,
    private val onBackInHistory: () -> Unit,
    private val query: MutableState<String>,
    private val lc: ListControls,
    private val context: Context,
    private val type: MutableState<String?>,
    private val can: GedCapabilities,
    private val store: AuthStore,
    private val onOpenFolder: (GedFolder) -> Unit,
    private val repo: GedRepository,
    private val selected: Set<String>,
    private val onToggleSelect: (GedFile) -> Unit,
    private val scope: CoroutineScope,
    private val data: MutableState<GedBrowse?>,
    private val grid: MutableState<Boolean>,
    private val types: List<Pair<String, String>>,
    private val error: MutableState<String?>,
    private val multi: MutableState<Boolean>,
    private val selFiles: MutableState<Set<String>>,
    private val selFolders: MutableState<Set<Long>>,
    private val sharing: MutableState<GedShareTarget?>,
    private val bulkMoving: MutableState<Boolean>,
    private val confirmBulkDelete: MutableState<Boolean>,
    private val comparing: MutableState<List<GedCompareSource>?>,
    private val restricted: MutableState<Boolean>,
    private val folderActions: MutableState<GedFolder?>,
    private val viewing: MutableState<GedFile?>,
    private val fileActions: MutableState<GedFile?>,
    private val loadingMore: MutableState<Boolean>,
    private val filePages: MutableState<Int>,
    private val loading: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // The block is rebuilt only when one of these keys changes. Holders such as data, grid,
        // restricted and loading are not keys. query and type are keys only as state objects, so
        // new text in query does not rebuild the block. Their values are read when the block runs,
        // not when it is remembered.
        val content = remember<LazyListScope.() -> Unit>(
            showPageHeader,
            pickerMode,
            tenantName,
            onNavigateTo,
            relativeRootId,
            folderId,
            relativeRootName,
            primary,
            onBackInHistory,
            query,
            lc,
            context,
            type,
            can,
            store,
            onOpenFolder,
            repo,
            selected,
            onToggleSelect,
            scope,
        ) {
            {
                // The header is always the first item. It receives the query, grid, type,
                // selection and dialog holders as MutableState, so changes it makes reach what the
                // rest of this block reads.
                item {
                    GedBrowserHeaderItem(
                        showPageHeader = showPageHeader,
                        pickerMode = pickerMode,
                        tenantName = tenantName,
                        onNavigateTo = onNavigateTo,
                        relativeRootId = relativeRootId,
                        folderId = folderId,
                        lc = lc,
                        can = can,
                        primary = primary,
                        data = data,
                        relativeRootName = relativeRootName,
                        onBackInHistory = onBackInHistory,
                        query = query,
                        context = context,
                        grid = grid,
                        types = types,
                        type = type,
                        error = error,
                        multi = multi,
                        selFiles = selFiles,
                        selFolders = selFolders,
                        store = store,
                        sharing = sharing,
                        bulkMoving = bulkMoving,
                        confirmBulkDelete = confirmBulkDelete,
                        comparing = comparing,
                    )
                }
                // The notice sits between the header and the contents and is shown only while the
                // restricted flag is set.
                if (restricted.value) {
                    item { GedRestrictedNotice() }
                }
                // Reads data once, so every section below works from the same GedBrowse. A null
                // value means nothing has loaded yet.
                val view = data.value
                if (view != null) {
                    // Missing folder or file lists count as empty, so the checks below need no
                    // null handling.
                    val folders = view.folders ?: emptyList()
                    val files = view.files ?: emptyList()
                    // Folders are hidden while a search query is non-empty, even if the listing
                    // contains some. Example: query "abc" with 3 folders and 0 files shows no
                    // folder section. Because folders is still non-empty, the empty notice below
                    // is also skipped, so only the header remains.
                    if (folders.isNotEmpty() && query.value.isEmpty()) {
                        item { GedFoldersHeader(folders = folders) }
                        if (grid.value) {
                            // Grid mode pairs folders, so 5 folders give rows of 2, 2 and 1. Each
                            // row key is "f" plus its folder ids, for example "f7,9". This keeps
                            // folder-row keys apart from file-row keys, which start with "g".
                            val rows = folders.chunked(2)
                            items(
                                items = rows,
                                key = { row -> "f" + row.joinToString(",") { folder -> folder.id.toString() } },
                            ) { row ->
                                GedFolderRow(
                                    row = row,
                                    onOpenFolder = onOpenFolder,
                                    pickerMode = pickerMode,
                                    multi = multi,
                                    selFolders = selFolders,
                                    folderActions = folderActions,
                                )
                            }
                        } else {
                            // List mode puts the whole folder list in one item with a fixed key
                            // instead of one item per folder.
                            item(key = "folders-list") {
                                GedFoldersList(
                                    folders = folders,
                                    onOpenFolder = onOpenFolder,
                                    pickerMode = pickerMode,
                                    multi = multi,
                                    selFolders = selFolders,
                                    folderActions = folderActions,
                                )
                            }
                        }
                    }
                    // Unlike folders, files are shown whether or not a query is set.
                    if (files.isNotEmpty()) {
                        item { GedFilesHeader(data = view) }
                        if (grid.value) {
                            // Grid mode groups files three to a row, so 7 files give rows of 3, 3
                            // and 1. Each row key is "g" plus the row's file uuids joined by
                            // commas.
                            val rows = files.chunked(3)
                            items(
                                items = rows,
                                key = { row -> "g" + row.joinToString(",") { file -> file.uuid } },
                            ) { row ->
                                GedFileRow(
                                    row = row,
                                    repo = repo,
                                    pickerMode = pickerMode,
                                    selected = selected,
                                    onToggleSelect = onToggleSelect,
                                    multi = multi,
                                    selFiles = selFiles,
                                    viewing = viewing,
                                    fileActions = fileActions,
                                )
                            }
                        } else {
                            // As with folders, list mode renders all files inside a single item
                            // under one fixed key.
                            item(key = "files-list") {
                                GedFilesList(
                                    files = files,
                                    repo = repo,
                                    pickerMode = pickerMode,
                                    selected = selected,
                                    onToggleSelect = onToggleSelect,
                                    multi = multi,
                                    selFiles = selFiles,
                                    viewing = viewing,
                                    fileActions = fileActions,
                                )
                            }
                        }
                    }
                    // Shown only when the listing reports more files and at least one file is
                    // already present. It receives the current files and view plus the paging,
                    // loading-more, data and error holders as MutableState.
                    if (view.hasMoreFiles && files.isNotEmpty()) {
                        item(key = "files-more") {
                            GedFilesLoadMore(
                                files = files,
                                view = view,
                                scope = scope,
                                repo = repo,
                                folderId = folderId,
                                query = query,
                                type = type,
                                lc = lc,
                                store = store,
                                loadingMore = loadingMore,
                                filePages = filePages,
                                data = data,
                                error = error,
                            )
                        }
                    }
                    // Shown when both lists are empty, including when a search or type filter
                    // matches nothing.
                    if (folders.isEmpty() && files.isEmpty()) {
                        item { GedEmptyFolder(can = can, query = query) }
                    }
                } else if (loading.value) {
                    item { GedLoadingNotice() }
                }
            }
        }
        // Items are spaced 10 dp apart, with 96 dp of padding after the last one.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}
