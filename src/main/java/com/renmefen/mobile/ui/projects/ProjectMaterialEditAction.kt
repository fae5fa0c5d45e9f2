/*
 * Implements a no-argument callback that, when invoked, places a project, one of its materials and
 * a reload callback into shared editing state.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

/** Ouvre la feuille d'édition d'une matière. */
internal class ProjectMaterialEditAction(
    private val project: ProjectDetail,
    private val material: ProjectMaterial,
    private val reload: () -> Unit,
    private val editing: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any earlier triple, so only the latest material is held.
        editing.value = Triple(project, material, reload)
    }
}
