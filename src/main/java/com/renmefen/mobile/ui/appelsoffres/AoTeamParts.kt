package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Charge la fiche puis l'équipe ; une route absente bascule sur l'état « sans équipe ». */
internal suspend fun loadTeamSync(
    repo: AppelOffreRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<AoDetail?>,
    data: MutableState<AMembers?>,
    missing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    error.value = null
    try {
        detail.value = repo.show(uuid)
        data.value = repo.members(uuid)
    } catch (e: Exception) {
        if (e is ApiException && e.isRouteMissing) missing.value = true else error.value = store.errorText(e)
    }
    loading.value = false
}

/** Écriture sur l'équipe (une à la fois), puis relecture ; [okMsg] en bandeau si elle réussit. */
internal fun appelOffreTeamScreenAct(
    repo: AppelOffreRepository,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: AuthStore,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    uuid: String,
    detail: MutableState<AoDetail?>,
    data: MutableState<AMembers?>,
    missing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    okMsg: String,
    block: suspend AppelOffreRepository.() -> Unit,
) {
    if (busy.value) return
    scope.launch {
        busy.value = true; error.value = null; banner.value = null
        try {
            repo.block()
            loadTeamSync(repo, uuid, store, error, detail, data, missing, loading)
            banner.value = okMsg
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        busy.value = false
    }
}

/** Changement de rôle d'un membre (taux horaire conservé). */
internal fun AppelOffreTeamScreenRoleUpdate(uuid: String, member: AMember, role: String): suspend AppelOffreRepository.() -> Unit =
    { updateMember(uuid, member.id, role, member.hourlyRate) }

/** Entrée de rôle du menu ; le rôle actuel est coché. */
@Composable
internal fun AppelOffreTeamScreenMenuLabel(label: String, key: String, member: AMember) =
    Text(if (key == member.role) "✓ $label" else label, color = KrmTheme.Gray.g800)

@Composable
internal fun RemoveMemberMenuLabel() = Text("Retirer de l'équipe", color = Danger)

/** Chef de projet de l'appel d'offres. */
@Composable
internal fun AppelOffreTeamScreenManager(name: String) {
    KrmCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.Person, null, tint = KrmTheme.Orange.o500, modifier = Modifier.size(20.dp))
            Text(name, color = KrmTheme.Gray.g900, style = KrmTheme.font(14, FontWeight.SemiBold), modifier = Modifier.weight(1f))
            Text("Chef de projet", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
        }
    }
}

@Composable
internal fun AppelOffreTeamScreenEmpty(canAdd: Boolean) = KrmEmptyState(
    title = "Aucun membre",
    message = if (canAdd) "Ajoutez un collaborateur — réservé aux administrateurs." else "L'équipe n'est pas encore constituée.",
)

/** Ligne d'un membre (n° [index] sur [total]) : nom, rôle, menu d'actions ; séparateur sauf en dernier. */
@Composable
internal fun ColumnScope.AppelOffreTeamScreenMemberRow(
    index: Int,
    member: AMember,
    total: Int,
    canUpdate: Boolean,
    canRemove: Boolean,
    roles: List<Pair<String, String>>,
    menuFor: MutableState<Long?>,
    busy: MutableState<Boolean>,
    repo: AppelOffreRepository,
    scope: CoroutineScope,
    detail: MutableState<AoDetail?>,
    uuid: String,
    data: MutableState<AMembers?>,
    store: AuthStore,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    missing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    confirmRemove: MutableState<AMember?>,
) {
    MemberListContent(listOf(member), canUpdate, canRemove, roles, menuFor, busy, repo, scope, detail, uuid, data,
        store, error, banner, missing, loading, confirmRemove)
    if (index < total - 1) KrmDivider(indent = 46.dp)
}
