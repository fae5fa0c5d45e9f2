/*
 * Builds the scrollable body of a project detail screen as a Compose LazyColumn whose items depend
 * on the loaded project and on the user's rights. One remembered LazyListScope lambda always emits
 * the banners first. It then shows either a loading indicator or, once a ProjectDetail is present,
 * these items in a fixed order: progress header, shortcut row, customers, info, linked documents,
 * tasks, milestones, lots, members and a footer. Each section's rights combine four checks:
 * capWrite or projectsFullWrite, AuthStore capability checks, the keys held in missingState, and
 * the detail's own allows/allowsOr answers. The MutableState holders are passed by reference to
 * the section composables, which share them for busy flags, dialogs, errors and reloaded details.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value and state holder that the screen passes down; nothing is computed until invoke
 * runs.
 */
internal class ProjectDetailPullContent(
    private val detail: ProjectDetail?,
    private val capWrite: Boolean,
    private val missingState: MutableState<Set<String>>,
    private val store: AuthStore,
    private val primary: Color,
    private val uuid: String,
    private val nav: NavController,
    private val customersVisible: Boolean,
    private val context: Context,
    private val documentsVisible: Boolean,
    private val taskViewPrefs: SharedPreferences,
    private val repo: ProjectRepository,
    private val scope: CoroutineScope,
    private val detailState: MutableState<ProjectDetail?>,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val editingProgressState: MutableState<Boolean>,
    private val unlinkDocState: MutableState<ProjectLinkedDocument?>,
    private val busyActionState: MutableState<Boolean>,
    private val linkingDocState: MutableState<Boolean>,
    private val taskStatusSchemaState: MutableState<ServerFormSchema?>,
    private val taskViewState: MutableState<String>,
    private val taskFilterState: MutableState<TaskFilter>,
    private val busyTaskState: MutableState<Long?>,
    private val openTaskState: MutableState<Long?>,
    private val creatingTaskState: MutableState<Boolean>,
    private val confirmMilestoneState: MutableState<ProjectMilestone?>,
    private val milestoneEditState: MutableState<Pair<Boolean, ProjectMilestone?>?>,
    private val editingLotState: MutableState<ProjectLot?>,
    private val lotEditState: MutableState<Pair<Boolean, ProjectLot?>?>,
    private val memberMenuState: MutableState<ProjectMember?>,
    private val addingMemberState: MutableState<Boolean>,
) {
    // Remembers the list-building lambda across recompositions and feeds it to a full-size
    // LazyColumn whose padding and item spacing both come from KrmTheme.spacing.
    @Composable
    fun invoke(boxScope: BoxScope) {
        // The keys are the constructor values the lambda captures directly. The .value reads of
        // errorState, infoState, loadingState and missingState happen each time the lambda runs,
        // not when it is created, so those values are not keys.
        val content = remember(
            detail,
            capWrite,
            missingState,
            store,
            primary,
            uuid,
            nav,
            customersVisible,
            context,
            documentsVisible,
            taskViewPrefs,
            repo,
            scope,
            detailState
        ) {
            val lazyContent: LazyListScope.() -> Unit = lazyContent@{
                // Copies the property into a local so the null check below narrows it to non-null
                // for the rest of the lambda.
                val detail = detail
            // Error and info banners are emitted before the null check, so they appear even when
            // no project is loaded.
            errorState.value?.let { item { KrmErrorBanner(it) } }
            infoState.value?.let { item { ProjectsSuccess(it) } }
            // With no detail, the list holds only the banners, plus a spinner while loadingState
            // is true; returning here skips every section below.
            if (detail == null) {
                if (loadingState.value) item { KrmLoading() }
                return@lazyContent
            }
            // Progression : édition ou lecture.
            val canEditProgress = capWrite &&
                "progress" !in missingState.value &&
                detail.allows(store, "progress")
            // Progress editing needs capWrite, no "progress" key in missingState, and
            // detail.allows(store, "progress"), all at once. The item itself is always emitted and
            // shares editingProgressState.
            item { ProjectDetailItem(detail, canEditProgress, editingProgressState, primary = primary) }

            // Raccourcis fonctionnels, selon les capacités backend.
            buildList {
                // Each shortcut is an (icon, label, route) triple added in this fixed order. For
                // example, with uuid "p1" and only projects.time and projects.agenda passing, the
                // row gets Temps → projects/p1/time, then Agenda → projects/p1/agenda. If no check
                // passes, takeIf yields null and no row item is added.
                if (store.hasCapabilityOrUnknown("projects.time")) add(Triple(Icons.Filled.AccessTime, "Temps", "projects/$uuid/time"))
                if (store.hasCapabilityOrUnknown("projects.expenses")) add(Triple(Icons.Filled.ReceiptLong, "Dépenses", "projects/$uuid/expenses"))
                if (store.hasCapabilityOrUnknown("projects.materials")) add(Triple(Icons.Filled.Build, "Matériel", "projects/$uuid/materials"))
                if (store.hasCapabilityOrUnknown("projects.agenda")) add(Triple(Icons.Filled.CalendarMonth, "Agenda", "projects/$uuid/agenda"))
                if (store.hasCapabilityOrUnknown("projects.schedules")) add(Triple(Icons.Filled.Payments, "Échéancier", "projects/$uuid/schedules"))
            }.takeIf { it.isNotEmpty() }?.let { shortcuts ->
                item { ShortcutRow(shortcuts, nav) }
            }

            item {
                // Customers are always emitted once a detail exists; customersVisible is handed to
                // the section rather than used to skip it.
                CustomersSection(detail, customersVisible, nav, context)
            }

            item { ProjectInfoSection(uuid, detail) }

            // Documents liés : liaison/détachement.
            val docs = detail.documents.orEmpty()
            // Linking and unlinking share the same capability and "documents" missingState gate.
            // They differ only in the per-project key given to allowsOr, with projects.manage as
            // the other name in both.
            val canLinkDocs = store.hasCapabilityOrUnknown("projects.documents.link") &&
                "documents" !in missingState.value &&
                detail.allowsOr(store, "documents_link", "projects.manage")
            val canUnlinkDocs = store.hasCapabilityOrUnknown("projects.documents.link") &&
                "documents" !in missingState.value &&
                detail.allowsOr(store, "documents_unlink", "projects.manage")
            // The section appears when documents exist or linking is allowed; with no documents
            // and no link right it is left out, whatever canUnlinkDocs says.
            if (docs.isNotEmpty() || canLinkDocs) {
                item {
                    // invoke(this) hands this item's LazyItemScope to the section content.
                    LinkedDocumentsItemContent(
                        docs,
                        canLinkDocs,
                        canUnlinkDocs,
                        documentsVisible,
                        nav,
                        detail,
                        unlinkDocState,
                        busyActionState,
                        linkingDocState,
                    ).invoke(this)
                }
            }

            val tasks = detail.tasks.orEmpty()
            // Quick status changes depend on the loaded task status schema as well as the
            // tasks_status permission; the schema value is passed to canQuickStatus as it
            // currently stands, null included.
            val canQuickStatus = ProjectTaskForm.canQuickStatus(
                taskStatusSchemaState.value,
                detail.allows(store, "tasks_status"),
            )
            // The tasks item is emitted whenever a detail exists, even with an empty task list. It
            // receives repo, scope and the shared states so it can act on tasks itself.
            item {
                ProjectDetailTasksItem(
                    tasks,
                    canQuickStatus,
                    repo,
                    scope,
                    uuid,
                    detailState,
                    store,
                    detail,
                    taskViewPrefs,
                    taskViewState,
                    taskFilterState,
                    taskStatusSchemaState,
                    busyTaskState,
                    errorState,
                    loadingState,
                    openTaskState,
                    missingState,
                    creatingTaskState,
                )
            }

            // ── Jalons ──
            // Création/modification derrière l'écriture complète ;
            // achèvement derrière la capacité `projects.milestones`.
            val milestones = detail.milestones.orEmpty()
            // fullWrite is computed once here and reused by both the milestone and the lot gates
            // below.
            val fullWrite = projectsFullWrite(store)
            val canCreateMilestone = fullWrite && detail.allows(store, "milestones_create")
            val canEditMilestone = fullWrite && detail.allows(store, "milestones_update")
            if (milestones.isNotEmpty() || canCreateMilestone) {
                // Completion is gated apart from create/edit: completeRoute checks the capability
                // and the milestones_complete missingState key. Neither it nor
                // canCompleteMilestone requires fullWrite.
                val completeRoute = store.hasCapabilityOrUnknown("projects.milestones") &&
                    "milestones_complete" !in missingState.value
                val canCompleteMilestone = detail.allows(store, "milestones_complete")
                item {
                    ProjectDetailMilestonesItem(
                        milestones,
                        canCreateMilestone,
                        completeRoute,
                        canCompleteMilestone,
                        canEditMilestone,
                        fullWrite,
                        confirmMilestoneState,
                        busyActionState,
                        milestoneEditState,
                    ).invoke(this)
                }
            }

            // ── Lots ──
            // Création/modification derrière l'écriture complète. La MAJ
            // manuelle de progression est séparée (capWrite).
            val lots = detail.lots.orEmpty()
            // Lot create and edit accept projects.create and projects.update respectively as the
            // other name in allowsOr.
            val canCreateLot = fullWrite && detail.allowsOr(store, "lots_create", "projects.create")
            val canEditLot = fullWrite && detail.allowsOr(store, "lots_update", "projects.update")
            if (lots.isNotEmpty() || canCreateLot) {
                // Manual lot progress follows the project progress pattern: capWrite, no
                // lots_progress key in missingState, and the lots_progress permission.
                val canUpdateLot = capWrite && "lots_progress" !in missingState.value &&
                    detail.allows(store, "lots_progress")
                item {
                    LotsSectionItem(
                        lots,
                        canCreateLot,
                        canEditLot,
                        canUpdateLot,
                        editingLotState,
                        lotEditState,
                    )
                }
            }

            // ── Membres ──
            // Gestion derrière la capacité `projects.members`.
            val members = detail.members.orEmpty()
            // Unlike the other gates this uses hasCapability rather than hasCapabilityOrUnknown,
            // and all three terms must hold for management.
            val canManageMembers = store.hasCapability("projects.members") &&
                "members" !in missingState.value &&
                detail.allows(store, "members_manage")
            // The section shows when members exist or management is allowed, so a manager still
            // sees it on a project with no members.
            if (members.isNotEmpty() || canManageMembers) {
                item {
                    MembersSection(
                        members,
                        canManageMembers,
                        memberMenuState,
                        detail,
                        store,
                        repo,
                        scope,
                        detailState,
                        uuid,
                        missingState,
                        primary,
                        busyActionState,
                        errorState,
                        infoState,
                        loadingState,
                        addingMemberState,
                    )
                }
            }

            // The footer is the last item whenever a detail is loaded.
            item { ProjectDetailFooter() }
            }
            // The labelled lambda is the value remember stores, so return@lazyContent above ends
            // only this list building, not invoke.
            lazyContent
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
            content = content
        )
    }
}
