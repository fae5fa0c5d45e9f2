/*
 * Shows the project's linked documents as a titled ProjSection for a lazy list item. Every flag,
 * the navigation controller and the shared state holders pass unchanged to
 * ProjectLinkedDocumentsContent, which is built and called inside the section's content slot.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class LinkedDocumentsItemContent(
    private val linked: List<ProjectLinkedDocument>,
    private val canLink: Boolean,
    private val canUnlink: Boolean,
    private val documentsVisible: Boolean,
    private val nav: NavController,
    private val detail: ProjectDetail,
    private val unlinkDoc: MutableState<ProjectLinkedDocument?>,
    private val busyAction: MutableState<Boolean>,
    private val linkingDoc: MutableState<Boolean>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        ProjSection(
            title = "Documents li\u00e9s",
            trailing = linked.takeIf { it.isNotEmpty() }?.size?.toString(),
            content = { ProjectLinkedDocumentsContent(
                linked = linked,
                canLink = canLink,
                canUnlink = canUnlink,
                documentsVisible = documentsVisible,
                nav = nav,
                detail = detail,
                unlinkDoc = unlinkDoc,
                busyAction = busyAction,
                linkingDoc = linkingDoc,
            )() },
        )
    }
}
