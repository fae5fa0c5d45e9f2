package com.renmefen.mobile.ui.interventions

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renmefen.mobile.data.ConnectionState
import com.renmefen.mobile.data.OfflineReadCache
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.ged.GedFile
import com.renmefen.mobile.ui.shell.interventionsNavController
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import java.io.File

/** Détail d'une intervention : en-tête, infos, SLA, actions terrain, lignes, notes et pièces jointes. */
@Composable
fun InterventionDetailScreen(uuid: String, onBack: () -> Unit) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = store.session ?: return
    val repo = remember(session) { InterventionRepository(session) }
    val detail = remember { mutableStateOf<InterventionDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val actionBusy = remember { mutableStateOf(false) }
    val showSign = remember { mutableStateOf(false) }
    val showComplete = remember { mutableStateOf(false) }
    val statusMenu = remember { mutableStateOf(false) }
    val confirmInvoice = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val showHours = remember { mutableStateOf(false) }
    val showNotes = remember { mutableStateOf(false) }
    val attachMenu = remember { mutableStateOf(false) }
    val preparing = remember { mutableStateOf(false) }
    val cameraFile = rememberSaveable { mutableStateOf<File?>(null) }
    val viewing = remember { mutableStateOf<GedFile?>(null) }
    val deletingAttachment = remember { mutableStateOf<InterventionAttachmentDto?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile.value
        if (ok && f != null) scope.launch {
            capturePhoto(f, scope, preparing, error, repo, store, uuid, context, detail, loading, actionBusy)
        }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch {
            photoPickerPick(context, uri, scope, preparing, error, repo, store, uuid, detail, loading, actionBusy)
        }
    }
    val docPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            pickDocument(context, uri, store.runtime.uploadMaxBytes, preparing, error, scope, repo, store, uuid, detail,
                loading, actionBusy)
        }
    }

    LaunchedEffect(uuid) { loadInterventionDetail(repo, uuid, store, error, detail, loading) }
    val nav = remember { interventionsNavController }
    DisposableEffect(nav) {
        interventionDetailNav = nav
        onDispose { if (interventionDetailNav === nav) interventionDetailNav = null }
    }

    val d = detail.value
    KrmScaffold(title = d?.reference ?: "Intervention", onBack = onBack) { padding ->
        if (d == null) {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) { item { InterventionLoadingOrEmpty(loading, error) } }
        } else {
            val canManage = d.can?.manage ?: store.can("maintenance.manage")
            InterventionDetailScreenContent(
                OfflineReadCache.stampFor("api/v1/mobile/interventions/$uuid"), canManage, scope, repo, uuid, store, error, refreshing, detail, loading, d, context, krmPrimary,
                !ConnectionState.linkLost, canManage, store.hasModule("timesheets"), cameraLauncher,
                photoPicker, docPicker, actionBusy, showSign, showComplete, statusMenu, confirmInvoice, showEdit,
                showHours, showNotes, attachMenu, preparing, cameraFile, viewing, deletingAttachment,
            )(padding)
        }
    }
    if (d != null) {
        InterventionDetailDialogs(d, repo, store, scope, uuid, detail, error, loading, actionBusy, showSign, showComplete,
            confirmInvoice, showEdit, showHours, showNotes, viewing, deletingAttachment)
    }
}
