/*
 * Renders the body of a sheet that lists the recorded sends for one document, with every piece of
 * screen state held in MutableState objects supplied by the caller. Content reads error, adding
 * and items on each recomposition to choose what to show. When canManage is true, a button sets
 * adding to true, which replaces the button with an entry form from DocSendLogsColumnContent; that
 * form gets the repository, scope, uuid, callbacks and the form states. The saved list is drawn by
 * DocSendLogsCardContent, which shares busy and confirmDelete with this class.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; each MutableState here is owned by the caller, so writes made here or
 * by the child composables show up wherever else those same objects are read.
 */
internal class DocSendLogsSheetBody(
  val onDismiss: () -> Unit,
  val canManage: Boolean,
  val error: MutableState<String?>,
  val adding: MutableState<Boolean>,
  val repo: DocumentRepository,
  val scope: CoroutineScope,
  val uuid: String,
  val onChanged: () -> Unit,
  val onRouteMissing: () -> Unit,
  val store: AuthStore,
  val channel: MutableState<String>,
  val picking: MutableState<Boolean>,
  val sentAt: MutableState<String>,
  val recipient: MutableState<String>,
  val subject: MutableState<String>,
  val notes: MutableState<String>,
  val busy: MutableState<Boolean>,
  val items: MutableState<List<DocSendLog>?>,
  val confirmDelete: MutableState<DocSendLog?>
) {
  /** Envois > Content */
  @Composable
  fun ColumnScope.Content() {
    // The sheet takes at most 90% of the available height, and imePadding keeps the scrolling
    // content above the on-screen keyboard.
    Column(
      modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f)
        .navigationBarsPadding()
        .imePadding()
    ) {
      WfHeader("Envois", onDismiss)
      Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
          .padding(horizontal = KrmTheme.spacing)
          .padding(bottom = KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(12.dp)
      ) {
        // The banner shows whenever error is set, whether or not the list has loaded.
        error.value?.let { KrmErrorBanner(it) }
        if (canManage) {
          if (!adding.value) {
            KrmSecondaryButton(
              text = "Noter un envoi (remise, téléphone, courrier…)",
              icon = Icons.AutoMirrored.Filled.Send,
              onClick = { adding.value = true }
            )
          } else {
            // While adding is true, the form takes the button's place; adding, error and items are
            // handed to the form as well.
            KrmCard(padding = 12.dp) {
              DocSendLogsColumnContent(
                repo, scope, uuid, onChanged, onRouteMissing, store,
                channel, picking, sentAt, recipient, subject, notes,
                busy, error, items, adding
              )
            }
          }
        }
        val list = items.value
        // A null list means nothing has loaded yet; the spinner is hidden once an error is set, so
        // a failed load shows only the banner.
        if (list == null) {
          if (error.value == null) KrmLoading()
        } else if (list.isEmpty()) {
          Text(
            text = "Aucun envoi enregistré pour ce document.",
            color = KrmTheme.Gray.g500,
            style = KrmTheme.captionFont
          )
        } else {
          // The padding is zero here, so the rows inside set their own spacing.
          KrmCard(padding = 0.dp) {
            DocSendLogsCardContent(list, canManage, busy, confirmDelete)
          }
        }
      }
    }
  }
}
