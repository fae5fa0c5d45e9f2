/*
 * Builds the body of the intervention detail screen: an optional error banner, an offline-data
 * banner, then a pull-to-refresh box that wraps the detail content. The class holds the loaded
 * detail and every piece of screen state as MutableState objects owned by the caller. It passes
 * them on to InterventionDetailBoxContent, so dialog, menu and busy flags changed there are seen
 * by whoever owns those states. A pull gesture launches a coroutine that raises refreshingState,
 * reruns loadInterventionDetail, then lowers the flag again.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.ui.graphics.Color
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.OfflineDataBanner
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.theme.KrmTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InterventionDetailScreenContent(
    private val offlineAt: Long?,
    private val canManage: Boolean,
    private val scope: CoroutineScope,
    private val repo: InterventionRepository,
    private val uuid: String,
    private val store: AuthStore,
    private val errorState: MutableState<String?>,
    private val refreshingState: MutableState<Boolean>,
    private val detailState: MutableState<InterventionDetail?>,
    private val loadingState: MutableState<Boolean>,
    private val detail: InterventionDetail,
    private val context: Context,
    private val primary: Color,
    private val online: Boolean,
    private val canEdit: Boolean,
    private val hoursAvailable: Boolean,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val docPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val actionBusyState: MutableState<Boolean>,
    private val showSignState: MutableState<Boolean>,
    private val showCompleteState: MutableState<Boolean>,
    private val statusMenuState: MutableState<Boolean>,
    private val confirmInvoiceState: MutableState<Boolean>,
    private val showEditState: MutableState<Boolean>,
    private val showHoursState: MutableState<Boolean>,
    private val showNotesState: MutableState<Boolean>,
    private val attachMenuState: MutableState<Boolean>,
    private val preparingState: MutableState<Boolean>,
    private val cameraFileState: MutableState<File?>,
    private val viewingState: MutableState<GedFile?>,
    private val deletingAttachmentState: MutableState<InterventionAttachmentDto?>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    public operator fun invoke(padding: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The message is read once into a local so the null check smart-casts. The banner
            // appears only while an error is set, and loadInterventionDetail clears it at the
            // start of each reload.
            val errorMessage = errorState.value
            if (errorMessage != null) {
                KrmErrorBanner(errorMessage, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp))
            }
            // The explanatory text about what is kept on the device while offline is passed only
            // when canManage is true. Otherwise null is given.
            OfflineDataBanner(offlineAt, Modifier.padding(horizontal = KrmTheme.spacing, vertical = 8.dp), if (canManage) "Notes, pi\u00e8ces jointes, statut, D\u00e9marrer / Terminer et signature : gard\u00e9s sur l'appareil et envoy\u00e9s au retour du r\u00e9seau. Facturation et modification : r\u00e9seau requis." else null)
            val refreshing = refreshingState.value
            // The lambda is remembered per scope, repo, uuid and store, so PullToRefreshBox keeps
            // receiving the same callback across recompositions unless one of those changes.
            val onRefresh = remember(scope, repo, uuid, store) {
                {
                    refreshDetail(scope, refreshingState, repo, uuid, store, errorState, detailState, loadingState)
                }
            }
            // isRefreshing follows refreshingState, not loadingState, so the pull indicator shows
            // only for reloads started by a pull, even though both flags are raised during such a
            // reload.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Builds the content object and calls it at once with this, the PullToRefreshBox's
                // box scope, so the content lays itself out inside the refresh container.
                InterventionDetailBoxContent(detail, canManage, repo, store, scope, context, uuid, primary, online, canEdit, hoursAvailable, cameraLauncher, photoPicker, docPicker, loadingState, errorState, actionBusyState, detailState, showSignState, showCompleteState, statusMenuState, confirmInvoiceState, showEditState, showHoursState, showNotesState, attachMenuState, preparingState, cameraFileState, viewingState, deletingAttachmentState)(this)
            }
        }
    }

    // Pull-to-refresh reload, run with the API cache bypassed.
    private fun refreshDetail(scope: CoroutineScope, refreshingState: MutableState<Boolean>, repo: InterventionRepository, uuid: String, store: AuthStore, errorState: MutableState<String?>, detailState: MutableState<InterventionDetail?>, loadingState: MutableState<Boolean>) {
        scope.launch(ApiCacheBypass) {
            // refreshingState wraps the whole load, so it returns to false once
            // loadInterventionDetail returns, whether the fetch succeeded or set an error.
            refreshingState.value = true
            loadInterventionDetail(repo, uuid, store, errorState, detailState, loadingState)
            refreshingState.value = false
        }
    }
}
