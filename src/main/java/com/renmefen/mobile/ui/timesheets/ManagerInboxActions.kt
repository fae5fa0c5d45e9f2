package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action de la boîte de validation sur la ligne [id] : la ligne est verrouillée pendant [block],
 * puis présences et semaines de l'équipe sont rechargées. Une seule action à la fois.
 */
internal fun managerInboxScreenAct(
    scope: CoroutineScope,
    busyId: MutableState<Long?>,
    store: AuthStore,
    repo: TimesheetRepository,
    wave2: Boolean,
    error: MutableState<String?>,
    presences: MutableState<List<TeamPresenceDto>>,
    weekStatus: MutableState<String?>,
    weeks: MutableState<List<TeamWeekDto>>,
    loading: MutableState<Boolean>,
    id: Long,
    block: suspend () -> Unit,
) {
    if (busyId.value != null) return
    busyId.value = id
    scope.launch {
        try {
            block()
            error.value = null
            presences.value = repo.teamPresences().presences ?: emptyList()
            weeks.value = repo.teamWeeks(if (wave2) weekStatus.value else null).weeks ?: emptyList()
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        loading.value = false
        busyId.value = null
    }
}

/** Approuve [week] et l'annonce dans [info]. */
internal class WeekInfoCallback(
    private val repo: TimesheetRepository,
    private val week: TeamWeekDto,
    private val info: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        info.value = reviewMessage(true, repo.approveWeek(week.id))
    }
}

/** Bouton « Approuver » d'une carte de semaine. */
internal fun ApproveWeekAction(
    w: TeamWeekDto,
    repo: TimesheetRepository,
    info: MutableState<String?>,
    scope: CoroutineScope,
    busyId: MutableState<Long?>,
    store: AuthStore,
    wave2: Boolean,
    error: MutableState<String?>,
    presences: MutableState<List<TeamPresenceDto>>,
    weekStatus: MutableState<String?>,
    weeks: MutableState<List<TeamWeekDto>>,
    loading: MutableState<Boolean>,
): () -> Unit = {
    managerInboxScreenAct(scope, busyId, store, repo, wave2, error, presences, weekStatus, weeks, loading, w.id, WeekInfoCallback(repo, w, info))
}

/** Bouton « Refuser… » : ouvre la saisie du motif pour [w]. */
internal fun RejectWeekAction(w: TeamWeekDto, rejecting: MutableState<TeamWeekDto?>): () -> Unit = { rejecting.value = w }
