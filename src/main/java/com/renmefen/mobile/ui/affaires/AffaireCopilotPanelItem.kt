/*
 * Renders one AI request as a card inside a lazy list and routes the card's actions to repository
 * calls. Accept, reject and undo each hand their repository call as a lambda to decide, together
 * with the request id and the shared busyIds map. Refine hands its call to submit together with
 * the sending flag instead. Both helpers receive the same items, loaded, catalog, error and
 * loading states, so every card built from those objects works on one shared screen state.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: the MutableState fields and busyIds belong to the caller and are
 * passed on to decide or submit as they are.
 */
internal class AffaireCopilotPanelItem(
    private val repo: AffaireRepository?,
    private val req: AiRequestDto,
    private val busyIds: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val items: MutableState<List<AiRequestDto>>,
    private val loaded: MutableState<Boolean>,
    private val uuid: String,
    private val catalog: MutableState<List<AiCatalogOp>>,
    private val store: AuthStore,
    private val onChanged: (suspend () -> Unit),
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    /**
     * Each callback checks repo again because the lambdas run later; with a null repo they do
     * nothing, which matches the card being shown busy.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // A missing busyIds entry counts as not busy because of the == true test. For example,
        // busyIds[7] == true makes only the card for request 7 busy, whereas sending.value == true
        // disables every card built with that same sending state.
        AiRequestCard(
            req = req,
            catalog = catalog.value,
            // The card is disabled while this request is being decided, while sending, or without a repository
            busy = busyIds[req.id] == true || sending.value || repo == null,
            onAccept = { indices ->
                if (repo != null) decide(
                    scope,
                    busyIds,
                    onChanged,
                    store,
                    error,
                    items,
                    repo,
                    uuid,
                    loaded,
                    loading,
                    catalog,
                    req.id
                ) { repo.aiApply(uuid, req.id, indices) }
            },
            onReject = {
                if (repo != null) decide(
                    scope,
                    busyIds,
                    onChanged,
                    store,
                    error,
                    items,
                    repo,
                    uuid,
                    loaded,
                    loading,
                    catalog,
                    req.id
                ) { repo.aiReject(uuid, req.id) }
            },
            onUndo = { step ->
                if (repo != null) decide(
                    scope,
                    busyIds,
                    onChanged,
                    store,
                    error,
                    items,
                    repo,
                    uuid,
                    loaded,
                    loading,
                    catalog,
                    req.id
                ) { repo.aiUndo(uuid, req.id, step) }
            },
            onRefine = { instr ->
                if (repo != null) submit(
                    scope,
                    store,
                    sending,
                    error,
                    items,
                    repo,
                    uuid,
                    loaded,
                    loading,
                    catalog
                ) { repo.aiRefine(uuid, req.id, instr) }
            })
    }
}
