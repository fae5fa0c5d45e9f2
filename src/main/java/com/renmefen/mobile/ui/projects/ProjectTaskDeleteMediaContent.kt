/*
 * Renders a red "Supprimer" button for one task media item. A click clears the pending removal and
 * then, in the given coroutine scope, asks the repository to delete that media. It writes the
 * caller's shared states: the media list, the error text, the busy flag and the missing-route
 * flag.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Delete button for one existing media: the gallery takes the list the
 *  backend returns, or drops the item locally if it returns none. A missing
 *  server route is flagged and reported as unavailable. */
internal class ProjectTaskDeleteMediaContent(
    private val repo: ProjectRepository?,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val task: MutableState<ProjectTask>,
    private val mediaItem: ProjectTaskMediaItem,
    private val store: AuthStore,
    private val removingMedia: MutableState<ProjectTaskMediaItem?>,
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val media: MutableState<List<ProjectTaskMediaItem>?>,
    private val deleteMediaMissing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The handler is remembered across recompositions, keyed on the inputs; the state holders
        // it writes are not keys.
        val onClick: () -> Unit = remember(repo, scope, uuid, task, mediaItem, store) {
            onClick@{
                removingMedia.value = null
                // With no repository, a click only clears removingMedia.
                val repo = repo ?: return@onClick
                scope.launch {
                    uploading.value = true
                    error.value = null
                    try {
                        // A null mediaUuid throws here and is handled by the catch below like any
                        // other failure.
                        val updated = repo.deleteTaskMedia(uuid, task.value.id, mediaItem.mediaUuid!!)
                        // If the response has no items, the current list is filtered by mediaUuid
                        // instead; deleting b from [a, b, c] gives [a, c].
                        media.value = updated.items ?: (media.value ?: emptyList()).filter { it.mediaUuid != mediaItem.mediaUuid }
                    } catch (e: Exception) {
                        if (e.isProjRouteMissing()) {
                            deleteMediaMissing.value = true
                            error.value = "Cette fonction n'est pas encore disponible sur votre serveur Nordvale."
                        } else error.value = store.errorText(e)
                    }
                    // This runs after success or a caught exception, so the busy flag is cleared
                    // in both cases.
                    uploading.value = false
                }
            }
        }
        TextButton(onClick = onClick) { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
    }
}
