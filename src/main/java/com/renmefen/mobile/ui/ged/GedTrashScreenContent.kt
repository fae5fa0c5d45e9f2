/*
 * Draws the trash screen body from shared state holders: an optional error banner above a lazy
 * list of trashed files, then a loading or empty-state item. Restoring runs in the given scope and
 * removes the file locally. Force-delete only stores the file in confirmForce, which
 * GedTrashForceButton later clears and acts on.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState

// Contenu de l'écran corbeille : bannière d'erreur, liste des fichiers, chargement et état vide.
internal class GedTrashScreenContent(

  private val repo: GedRepository?,
  private val scope: CoroutineScope,
  private val store: AuthStore,
  private val error: MutableState<String?>,
  private val files: MutableState<List<GedFile>>,
  private val confirmForce: MutableState<GedFile?>,
  private val loading: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
    Column(Modifier.fillMaxSize().padding(padding)) {
      // The banner shows while error is non-null, and it also hides the empty state below.
      error.value?.let { KrmErrorBanner(it, Modifier.padding(KrmTheme.spacing)) }
      // weight(1f) gives the list the height left under the banner.
      LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
        // Rows are keyed by uuid, so the remaining rows keep their identity when one is filtered
        // out.
        items(files.value, key = { it.uuid }) { f ->
          GedTrashRow(
            file = f,
            restoreEnabled = repo != null,
            onRestore = {
              scope.launch {
                // The row disappears only after restore returns normally.
                try { repo?.restore(f.uuid); files.value = files.value.filterNot { it.uuid == f.uuid } }
                catch (e: Exception) { error.value = store.errorText(e) }
              }
            },
            onForceDelete = { confirmForce.value = f },
          )
        }
        // The loading indicator is appended after any rows already present.
        if (loading.value) item { KrmLoading(message = "Chargement…") }
        // The empty state needs all three conditions. For example, a failed load with no files
        // shows only the error banner.
        if (!loading.value && files.value.isEmpty() && error.value == null) {
          item { KrmEmptyState("La corbeille est vide.") }
        }
      }
    }

    }
}
