/*
 * Renders a project's milestones as one lazy-list item: a section headed by a done/total count,
 * with its body handed to MilestoneItemContent along with every flag and shared mutable state,
 * unchanged.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class ProjectDetailMilestonesItem(
    private val milestones: List<ProjectMilestone>,
    private val msCreate: Boolean,
    private val completeRoute: Boolean,
    private val canComplete: Boolean,
    private val msUpdate: Boolean,
    private val full: Boolean,
    private val confirmMilestone: MutableState<ProjectMilestone?>,
    private val busyAction: MutableState<Boolean>,
    private val milestoneEdit: MutableState<Pair<Boolean, ProjectMilestone?>?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A milestone counts only when done is exactly true, so null counts as not done; with
        // three milestones where one is done and one is null, the header reads "1/3".
        val done = milestones.count { it.done == true }
        ProjSection("Jalons", "$done/${milestones.size}") {
            MilestoneItemContent(milestones, msCreate, item, completeRoute, canComplete, msUpdate, full, confirmMilestone, busyAction, milestoneEdit)()
        }
    }
}
