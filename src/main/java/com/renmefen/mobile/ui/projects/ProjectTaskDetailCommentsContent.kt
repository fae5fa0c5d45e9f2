/*
 * Renders a task's comment thread in Compose: a progress bar while the comment state is still
 * null, then each comment in the passed list with its author/date header and body, and, when
 * commenting is allowed, a draft field with a send button. The class keeps no state of its own.
 * The draft text, sending flag, comments, error and task are MutableState values owned by the
 * caller, so recomposition follows their changes. Pressing send launches sendTaskComment in the
 * given scope and passes it these same states.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.documents.docFmtDateTime
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The rendered rows come from list, while comments is read only to decide between the progress bar
 * and the empty caption.
 */
internal class ProjectTaskDetailCommentsContent(
  private val list: List<ProjectTaskComment>,
  private val task: MutableState<ProjectTask>,
  private val onChanged: () -> Unit,
  private val store: AuthStore,
  private val repo: ProjectRepository?,
  private val scope: CoroutineScope,
  private val uuid: String,
  private val canComment: Boolean,
  private val comments: MutableState<List<ProjectTaskComment>?>,
  private val error: MutableState<String?>,
  private val draft: MutableState<String>,
  private val sending: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // Comments not loaded yet: show a progress bar.
      when {
        comments.value == null -> {
          LinearProgressIndicator(
            Modifier.fillMaxWidth(),
            color = krmPrimary,
          )
        }
        else -> {
          // The empty caption appears only once comments are loaded and list has no entries.
          if (list.isEmpty()) {
            Text("Aucun commentaire.", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
          }
        }
      }

      list.forEach { c ->
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
          // listOfNotNull drops a missing user name, so the header shows just the formatted date
          // with no leading " · "; with a name it reads "name · date".
          Text(
            listOfNotNull(c.user?.name, docFmtDateTime(c.createdAt)).joinToString(" · "),
            color = KrmTheme.Gray.g500,
            style = KrmTheme.font(12, FontWeight.SemiBold),
          )
          // A null content renders as an empty line rather than skipping the row.
          Text(c.content ?: "", color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
        }
      }

      if (canComment) {
        Row(
          Modifier,
          verticalAlignment = Alignment.Bottom,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Typing writes straight into the caller-owned draft state, which also drives the send
          // button's enabled flag.
          KrmTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.weight(1f),
            placeholder = "Ajouter un commentaire…",
          )

          // With no repository the click returns early and nothing is sent. The trimmed text must
          // be non-empty, and sending must be false, which stops a second launch while one is in
          // flight.
          IconButton(
            onClick = {
              val r = repo ?: return@IconButton
              val text = draft.value.trim()
              if (text.isNotEmpty() && !sending.value) {
                scope.launch {
                  sendTaskComment(
                    repository = r,
                    uuid = uuid,
                    text = text,
                    list = list,
                    onChanged = onChanged,
                    store = store,
                    sending = sending,
                    error = error,
                    task = task,
                    comments = comments,
                    draft = draft,
                  )
                }
              }
            },
            enabled = draft.value.isNotBlank() && sending.value == false,
          ) {
            // The icon receives the sending state and can change while a send is running.
            TaskSendIcon(sending).Content()
          }
        }
      }
    }
  }
}
