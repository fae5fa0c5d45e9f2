/*
 * Picks a list item's content from two shared states: a loading indicator first, otherwise an
 * empty state.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading

/** Chargement en cours, ou « introuvable » quand aucune erreur n'est signalée. */
@Composable
internal fun LazyItemScope.InterventionLoadingOrEmpty(loading: MutableState<Boolean>, error: MutableState<String?>) {
    when {
        // Loading takes priority, even when an error is also set.
        loading.value -> KrmLoading()
        // When there is an error and no loading, no branch matches and nothing is drawn here.
        error.value == null -> KrmEmptyState(icon = Icons.Filled.Build, title = "Intervention introuvable")
    }
}
