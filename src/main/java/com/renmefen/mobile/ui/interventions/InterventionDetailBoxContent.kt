/*
 * Builds the scrolling body of an intervention detail screen as a lazy list of sections in a fixed
 * order: header, info, optional SLA and manager actions, hours, body, notes, attachments and a
 * camera button. The class captures the intervention snapshot, permissions, a coroutine scope,
 * activity-result launchers and many MutableState holders from its caller. It hands those same
 * holders on to the section composables, so the caller and each section share one copy of every
 * dialog, menu and busy flag. A null snapshot replaces all sections with a single loading-or-error
 * item.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.ui.graphics.Color
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The d snapshot decides which sections appear, while the MutableState fields are only read or
 * passed through; the layout changes when d or a read state value changes.
 */
internal class InterventionDetailBoxContent(
    private val d: InterventionDetail?,
    private val canManage: Boolean,
    private val repo: InterventionRepository,
    private val store: AuthStore,
    private val scope: CoroutineScope,
    private val context: Context,
    private val uuid: String,
    private val primary: Color,
    private val online: Boolean,
    private val canEdit: Boolean,
    private val hoursAvailable: Boolean,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val docPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val actionBusy: MutableState<Boolean>,
    private val detail: MutableState<InterventionDetail?>,
    private val showSign: MutableState<Boolean>,
    private val showComplete: MutableState<Boolean>,
    private val statusMenu: MutableState<Boolean>,
    private val confirmInvoice: MutableState<Boolean>,
    private val showEdit: MutableState<Boolean>,
    private val showHours: MutableState<Boolean>,
    private val showNotes: MutableState<Boolean>,
    private val attachMenu: MutableState<Boolean>,
    private val preparing: MutableState<Boolean>,
    private val cameraFile: MutableState<File?>,
    private val viewing: MutableState<GedFile?>,
    private val deletingAttachment: MutableState<InterventionAttachmentDto?>,
) {
    // Declared as an operator so a caller can render it as content(boxScope); it emits a single
    // full-size LazyColumn with theme horizontal spacing and 12.dp vertical padding.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 12.dp)) {
            // With no detail yet, the list holds only the loading or error item, so no section
            // below ever receives a null intervention.
            if (d == null) item { InterventionLoadingOrEmpty(loading, error) } else {
                item { InterventionHeader(d) }
                item { InterventionInfo(d) }
                // The SLA section appears when either SLA field is set; for example, a policy with
                // no status still shows it.
                if (d.slaStatus != null || d.slaPolicy != null) item { SlaSection(d) }
                // Manager actions receive the busy, error, loading and dialog flags so they can
                // drive the matching dialogs that the caller owns.
                if (canManage) item {
                    ManageActions(
                        d, repo, store, scope, context, uuid, actionBusy, detail, error, loading, showSign, showComplete,
                        statusMenu, primary, canEdit, online, confirmInvoice, showEdit,
                    )
                }
                // The object built from showHours is invoked with the item scope as its receiver
                // argument.
                if (hoursAvailable) item { HoursButtonContent(showHours)(this) }
                item { DetailBody(d) }
                item { NotesSection(canManage, showNotes, actionBusy, primary, d) }
                item {
                    with(InterventionDetailAttachmentsItem(d, canManage, attachMenu, preparing, primary, context, cameraLauncher, photoPicker, docPicker, cameraFile)) { Content() }
                }
                // The camera button is offered only to users who can manage, although the
                // attachments item above also receives the camera launcher.
                if (canManage) item { CameraButton(context, cameraLauncher, preparing, cameraFile) }
                // Reading preparing.value while the list is built means a change rebuilds the
                // items, so the progress row appears below the camera button while the flag is
                // true.
                if (preparing.value) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp))
                            Text("Préparation du fichier…", style = MaterialTheme.typography.caption, color = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.medium))
                        }
                    }
                }
                // A null attachment list counts as empty: zero attachments give just the
                // placeholder, while three give three attachment items in list order and no
                // placeholder.
                if ((d.attachments ?: emptyList()).isEmpty()) item { NoAttachmentsPlaceholder() }
                (d.attachments ?: emptyList()).forEach { a -> item { InterventionAttachmentItem(a, primary, canManage, online, viewing, deletingAttachment) } }
            }
        }
    }
}
