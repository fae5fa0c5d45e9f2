/*
 * Builds the project list header actions: an add button shown only when canCreateProjectState is
 * true, followed by the sort menu.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls

/** Actions de l'en-tête de la liste projets : créer (si autorisé) + tri */
class ProjectsListFilterActions(
  private val controls: ListControls,
  private val canCreateProjectState: MutableState<Boolean>,
  private val creatingProjectState: MutableState<Boolean>
) {
@Composable
fun RowScope.Actions() {
  // The click only sets creatingProjectState to true and creates nothing itself. The icon has no
  // content description.
  if (canCreateProjectState.value) IconButton(onClick = { creatingProjectState.value = true }) { Icon(Icons.Default.Add, contentDescription = null) }
  // The sort menu is always shown, after the optional add button, and uses PROJECT_FALLBACK_SORTS
  // as its sort options.
  KrmSortMenuButton(controls, PROJECT_FALLBACK_SORTS)
}
}
