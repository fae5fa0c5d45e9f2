/*
 * Provides row-scoped composable content that shows the sort menu button bound to the shared list
 * controls.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls

class SortMenuHeaderContent(private val lc: ListControls) {
  @Composable
  fun RowScope.Content() { KrmSortMenuButton(lc) }
}
