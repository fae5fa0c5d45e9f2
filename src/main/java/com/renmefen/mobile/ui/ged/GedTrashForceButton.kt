/*
 * Renders the confirmation button for permanently deleting one trashed file. It shares
 * confirmForce, files and error with GedTrashScreenContent, which sets confirmForce. A click calls
 * forceDelete in the given scope, then drops the file from the shared list.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bouton de confirmation de la suppression définitive d'un fichier en corbeille.
 */
internal class GedTrashForceButton(

  private val scope: CoroutineScope,
  private val repo: GedRepository?,
  private val file: GedFile,
  private val store: AuthStore,
  private val confirmForce: MutableState<GedFile?>,
  private val files: MutableState<List<GedFile>>,
  private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The pending confirmation is cleared before the coroutine starts, so it resets even if
        // deletion later fails.
        TextButton(onClick = {
            confirmForce.value = null
            scope.launch {
                // The list is filtered only after forceDelete returns. An exception leaves the
                // file listed and shows the error text instead.
                try { repo?.forceDelete(file.uuid); files.value = files.value.filterNot { it.uuid == file.uuid } }
                catch (e: Exception) { error.value = store.errorText(e) }
            }
        }) { Text("Supprimer définitivement") }
    }
}
