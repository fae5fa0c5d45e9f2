/*
 * Renders one inspection result as an editable or read-only card, and uploads the photos, videos
 * and documents attached to it. ResultCard owns all per-result state, the activity-result
 * launchers and the sequential upload routine. It then hands those state holders to
 * ResultCardContent, which writes to them directly. ResultCardContent picks one of three layouts:
 * a measurement panel, a binary conformity block, or the full result card (ResultCardContent.kt).
 * Saves go out through onSave with an UpdateResultBody and a completion callback that clears the
 * saving flag. Each uploaded item is reported to the parent through onPhotoAdded.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.ged.GedAction
import com.renmefen.mobile.ui.ged.GedActionSheet
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Editable state, flags and the pending document field are keyed on result.id, so showing a
 * different result in the same slot starts from fresh values. The parent learns of changes only
 * through onSave, onPhotoAdded, onPhotoRemoved and onError, and is expected to pass back an
 * updated result.
 */
@Composable
fun ResultCard(
    result: InspectionResultDto,
    readOnly: Boolean,
    repo: MaintenanceRepository?,
    snackbar: SnackbarHostState,
    onSave: (UpdateResultBody, () -> Unit) -> Unit,
    onPhotoAdded: (InspectionPhotoDto) -> Unit,
    onPhotoRemoved: (Long) -> Unit,
    onError: (Throwable) -> Unit
) {
    val primary = krmPrimary
    val context = LocalContext.current
    val authStore = LocalAuthStore.current
    // This scope belongs to the card's composition, so leaving the screen cancels any running
    // upload batch. uploadAll relies on this by rethrowing CancellationException instead of
    // reporting it.
    val scope = rememberCoroutineScope()
    val type = result.inputType
    val cp = result.checkpoint
    // Measurement-only checkpoints record values and observations only — no conformity status,
    // photos, videos or documents.
    val measurementOnly = cp?.measurementOnly == true
    // Custom fields defined on the checkpoint; empty when it declares none.
    val dynFields = cp?.fields.orEmpty()
    // Only seed the editable inputs from the result when the *result itself* changes (saved value, reload)
    // — NOT on parent recompositions.
    val numericVal = rememberSaveable(result.id, result.numericValue) { mutableStateOf(result.numericValue?.let(::fmtDecimal) ?: "") }
    // The stored value is part of the key, so a reload after a successful save re-seeds the field
    // with the saved text. The field and the result then match again, and dirty goes back to
    // false.
    val textVal = rememberSaveable(result.id, result.textValue) { mutableStateOf(result.textValue ?: "") }
    val obs = rememberSaveable(result.id, result.observations) { mutableStateOf(result.observations ?: "") }
    val corr = rememberSaveable(result.id, result.correctiveActions) { mutableStateOf(result.correctiveActions ?: "") }
    val yesNo = rememberSaveable(result.id, result.yesNoValue) { mutableStateOf(result.yesNoValue) }
    val rating = rememberSaveable(result.id, result.ratingValue) { mutableStateOf(result.ratingValue) }
    // Shared per result across the blocks of the card content.
    val saving = remember(result.id) { mutableStateOf(false) }
    // These flags use remember rather than rememberSaveable, so they restart as false or null if
    // the activity is recreated.
    val uploading = remember(result.id) { mutableStateOf(false) }
    // Custom field currently waiting for the document picker.
    val pendingDocField = remember(result.id) { mutableStateOf<String?>(null) }
    // The original numeric value is formatted with the same fmtDecimal used to seed numericVal.
    // The comparison is then text with text, and an untouched field never counts as changed.
    val origNumeric = result.numericValue?.let(::fmtDecimal) ?: ""
    // Recomputed on every recomposition rather than stored. Null fields compare as "". For
    // example, a result with null observations where the user types "fuite" is dirty, and erasing
    // the text back to "" makes it clean again.
    val dirty =
        numericVal.value != origNumeric ||
            textVal.value != (result.textValue ?: "") ||
            obs.value != (result.observations ?: "") ||
            corr.value != (result.correctiveActions ?: "") ||
            yesNo.value != result.yesNoValue ||
            rating.value != result.ratingValue
    // Media currently being opened.
    val opening = remember(result.id) { mutableStateOf<String?>(null) }
    // Add-video source sheet (camera vs gallery) and the active photo-sequence progress.
    val videoSheetOpen = remember(result.id) { mutableStateOf(false) }
    // Holds the 1-based index of the item in flight and the batch size, so the third of five
    // uploads is (3, 5). It is null while no batch runs.
    val seqProgress = remember(result.id) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Keeps only the latest failure message of the current batch. It is reset to null when a new
    // batch starts.
    val seqError = remember(result.id) { mutableStateOf<String?>(null) }
    // The title is appended only when it is not blank. A title "Pompe" gives "Média du point «
    // Pompe »", while a null or blank title gives just "Média du point".
    val uploadQueueName = listOfNotNull(
        "Média du point",
        result.title?.takeIf { it.isNotBlank() }?.let { "« $it »" }
    ).joinToString(" ")

    // Uploads the picked media one after the other, tracking progress and the last failure.
    fun uploadAll(
        uris: List<Uri>,
        label: String,
        notify: Boolean,
        fieldName: String? = null,
        upload: suspend (Uri) -> InspectionPhotoDto?,
    ) {
        // Does nothing without a repository, or when a picker returns an empty list, for example
        // after the user backs out.
        if (repo == null || uris.isEmpty()) return
        // Inside one call the uploads run strictly one after another, because each suspend upload
        // is awaited inside the loop before the next index starts.
        scope.launch {
            uploading.value = true
            seqError.value = null
            var sent = 0
            try {
                // Progress is set before each upload starts, so it always names the item currently
                // being sent.
                uris.forEachIndexed { index, uri ->
                    seqProgress.value = (index + 1) to uris.size
                    try {
                        // A null return still counts toward sent, but nothing is passed to
                        // onPhotoAdded.
                        upload(uri)?.let(onPhotoAdded)
                        sent++
                    } catch (e: CancellationException) {
                        // Rethrowing lets cancellation end the whole batch. The finally block
                        // still clears the flags, and the snackbar is skipped.
                        throw e
                    } catch (e: Throwable) {
                        // Any other failure is recorded and reported, and the loop goes on with
                        // the next item. With five uris where the second fails, the message reads
                        // "photo 2/5" and sent ends at 4.
                        seqError.value = "Échec de l'envoi : $label ${index + 1}/${uris.size}"
                        onError(e)
                    }
                }
            } finally {
                // Cleared in finally so the spinner and progress never stay stuck after a failure
                // or cancellation.
                uploading.value = false
                seqProgress.value = null
            }
            // Shown only if at least one item succeeded, for example "4/5 photo envoyé(s)".
            // Document batches add " · " and the field name. showSnackbar suspends until
            // dismissed, which is after the flags are already reset.
            if (notify && sent > 0) {
                snackbar.showSnackbar(
                    "$sent/${uris.size} $label envoyé(s)" + (fieldName?.let { " · $it" } ?: "")
                )
            }
        }
    }

    // Photos from the library (one or many at once).
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_MEDIA_BATCH),
        onResult = { uris ->
            if (repo == null) return@rememberLauncherForActivityResult
            uploadAll(uris, "photo", true) { uri ->
                resultCardSendUriStreamed(context, authStore, result, uploadQueueName, repo, uri, "image/jpeg", "photo")
            }
        }
    )
    // Target file of the pending camera shot. The card's camera button must set it before launching
    // cameraLauncher. The callback consumes it and clears it, and returns early if it is null. It is
    // saved, so it outlives an activity recreated while the camera is open.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Photo taken with the camera into [cameraUri]; uploaded only when the shot was saved.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
        onResult = { saved ->
            if (repo == null) return@rememberLauncherForActivityResult
            val uri = cameraUri.value ?: return@rememberLauncherForActivityResult
            cameraUri.value = null
            if (saved) {
                // A camera shot is uploaded as a one-item batch, so it gets the same progress,
                // error and snackbar handling as a gallery pick.
                uploadAll(listOf(uri), "photo", true) {
                    // The MIME type is passed explicitly for the captured file rather than
                    // resolved through the context as in the gallery path.
                    resultCardSendUriStreamed(context, authStore, result, uploadQueueName, repo, uri, "image/jpeg", "photo")
                }
            }
        }
    )
    // Videos from the library — same multi-upload path.
    val videoGalleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_MEDIA_BATCH),
        onResult = { uris ->
            if (repo == null) return@rememberLauncherForActivityResult
            uploadAll(uris, "vidéo", true) { uri ->
                resultCardSendUriStreamed(context, authStore, result, uploadQueueName, repo, uri, "video/mp4", "video")
            }
        }
    )
    // Plays the same role for video capture as cameraUri does for photos. Only launchVideoCapture
    // sets it.
    val videoCaptureUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Video taken with the camera — same flow as a photo.
    val videoCaptureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo(),
        onResult = { saved ->
            if (repo == null) return@rememberLauncherForActivityResult
            val uri = videoCaptureUri.value ?: return@rememberLauncherForActivityResult
            videoCaptureUri.value = null
            if (saved) {
                // A recorded video follows the photo capture flow, labelled "vidéo" in messages.
                uploadAll(listOf(uri), "vidéo", true) {
                    // The MIME type is passed explicitly for the recorded file rather than
                    // resolved through the context as in the gallery path.
                    resultCardSendUriStreamed(context, authStore, result, uploadQueueName, repo, uri, "video/mp4", "video")
                }
            }
        }
    )

    // Allocates a FileProvider target for the capture and starts the camera.
    fun launchVideoCapture() {
        // The millisecond timestamp gives each capture its own file name in the app cache.
        val file = File(context.cacheDir, "video_${System.currentTimeMillis()}.mp4")
        // FileProvider.getUriForFile throws if the authority or the cache path is not configured
        // for a provider, so this string must match that configuration.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The URI is stored before launching because the result callback reads it from
        // videoCaptureUri, not from the launcher result.
        videoCaptureUri.value = uri
        videoCaptureLauncher.launch(uri)
    }

    // Documents from the phone storage, routed to the custom field the user picked them for.
    val docPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
        onResult = { uris ->
            if (repo == null) return@rememberLauncherForActivityResult
            val field = pendingDocField.value ?: return@rememberLauncherForActivityResult
            pendingDocField.value = null
            uploadAll(uris, "document", true, field) { uri ->
                resultCardSendUriStreamed(context, authStore, result, uploadQueueName, repo, uri, "application/octet-stream", "attach", field)
            }
        }
    )

    // Any status other than the three listed, including null, falls back to the warning colour.
    // This accent reaches only the measurement panel.
    val statusAccent = when (result.status) {
        "conform" -> KrmTheme.success
        "non_conform" -> KrmTheme.danger
        "not_applicable" -> KrmTheme.Gray.g400
        else -> KrmTheme.warning
    }

    // Only non-conforming results get a highlighted border, using the danger colour at half alpha.
    KrmCard(
        borderColor = when (result.status) { "non_conform" -> KrmTheme.danger.copy(alpha = 0.5f); else -> KrmTheme.border },
    ) {
        // State holders are passed as MutableState, so the content writes them in place while
        // ownership and keys stay with ResultCard.
        ResultCardContent(
            measurementOnly = measurementOnly,
            type = type,
            cp = cp,
            readOnly = readOnly,
            numericVal = numericVal,
            textVal = textVal,
            dynFields = dynFields,
            obs = obs,
            result = result,
            corr = corr,
            dirty = dirty,
            saving = saving,
            onSave = onSave,
            yesNo = yesNo,
            rating = rating,
            tint = statusAccent,
            primary = primary,
            repo = repo,
            pendingDocField = pendingDocField,
            docPicker = docPicker,
            opening = opening,
            scope = scope,
            context = context,
            snackbar = snackbar,
            onError = onError,
            onPhotoRemoved = onPhotoRemoved,
            uploading = uploading,
            seqError = seqError,
            seqProgress = seqProgress,
            cameraLauncher = cameraLauncher,
            galleryLauncher = galleryLauncher,
            videoSheetOpen = videoSheetOpen,
            cameraUri = cameraUri,
        )
    }

    // Add-video source sheet: film with the camera (FileProvider capture) or pick from the library.
    if (videoSheetOpen.value) {
        // Opened by the photos block through onAddVideo. Only onDismiss resets videoSheetOpen
        // here.
        GedActionSheet(
            title = "Ajouter une vidéo",
            actions = listOf(
                GedAction("Filmer une vidéo", Icons.Filled.Videocam) {
                    // Creates the capture file and URI first, then starts the camera.
                    launchVideoCapture()
                },
                GedAction("Choisir dans la galerie", Icons.Filled.VideoLibrary) {
                    // The VideoOnly filter limits the shared multi-pick launcher, capped at 20
                    // items, to videos.
                    videoGalleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                },
            ),
            onDismiss = { videoSheetOpen.value = false },
        )
    }
}

/**
 * Holds no state of its own beyond reading LocalAuthStore. Every edit, flag change and launcher
 * call goes to holders owned by ResultCard.
 */
@Composable
private fun ResultCardContent(
    measurementOnly: Boolean,
    type: String,
    cp: CheckpointDto?,
    readOnly: Boolean,
    numericVal: androidx.compose.runtime.MutableState<String>,
    textVal: androidx.compose.runtime.MutableState<String>,
    dynFields: List<CheckpointFieldDto>,
    obs: androidx.compose.runtime.MutableState<String>,
    result: InspectionResultDto,
    corr: androidx.compose.runtime.MutableState<String>,
    dirty: Boolean,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    onSave: (UpdateResultBody, () -> Unit) -> Unit,
    yesNo: androidx.compose.runtime.MutableState<Boolean?>,
    rating: androidx.compose.runtime.MutableState<Int?>,
    tint: Color,
    primary: Color,
    repo: MaintenanceRepository?,
    pendingDocField: androidx.compose.runtime.MutableState<String?>,
    docPicker: ManagedActivityResultLauncher<String, List<Uri>>,
    opening: androidx.compose.runtime.MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    snackbar: SnackbarHostState,
    onError: (Throwable) -> Unit,
    onPhotoRemoved: (Long) -> Unit,
    uploading: androidx.compose.runtime.MutableState<Boolean>,
    seqError: androidx.compose.runtime.MutableState<String?>,
    seqProgress: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    videoSheetOpen: androidx.compose.runtime.MutableState<Boolean>,
    cameraUri: androidx.compose.runtime.MutableState<Uri?>,
) {
    val authStore = LocalAuthStore.current
    // A measurement-only checkpoint wins over the input type, so even a "checkbox" type shows the
    // measurement panel.
    if (measurementOnly) {
        com.renmefen.mobile.ui.components.MeasurementResultPanel(
            analog = type == "number",
            numericValue = numericVal.value,
            onNumericChange = { numericVal.value = it },
            readOnly = readOnly,
            dirty = dirty,
            saving = saving.value,
            onSave = {
                saving.value = true
                onSave(UpdateResultBody(numericValue = numericVal.value.toDoubleOrNull())) { saving.value = false }
            },
            accent = tint,
            primary = primary
        )
    } else if (type == "checkbox") {
        // Each status change is saved at once with an empty completion callback. The saving flag
        // and dirty play no part here.
        BinaryConformityBlock(
            afterStatus = result.status,
            onAfterChange = { withStatus: String ->
                onSave(UpdateResultBody(status = withStatus)) {}
            },
            readOnly = readOnly
        )
    } else if (repo != null) Column {
        // Every other point gets the full card: status chips, the input of its type, its fields,
        // observations and media; each save sends the body built by saveResult / saveField.
        ResultCardContent(
            measurementOnly = measurementOnly, type = type, cp = cp, readOnly = readOnly, result = result, dirty = dirty, saving = saving.value,
            save = { s -> saveResult(readOnly, onSave, saving, type, result, numericVal, textVal, yesNo, rating, obs, corr, s) },
            numeric = numericVal.value, onNumeric = { numericVal.value = it },
            textVal = textVal.value, onText = { textVal.value = it },
            yesNo = yesNo.value, onYesNo = { yesNo.value = it },
            rating = rating.value, onRating = { rating.value = it },
            obs = obs.value, onObs = { obs.value = it },
            corrective = corr.value, onCorrective = { corr.value = it },
            dynFields = dynFields,
            saveField = { name, v -> saveField(readOnly, onSave, saving, name, v.orEmpty()) },
            attachToField = { name -> pendingDocField.value = name; docPicker.launch("*/*") },
            uploading = uploading.value, uploadingField = null, uploadProgress = seqProgress.value?.let { (i, n) -> "Envoi $i/$n…" },
            launchCamera = {
                val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(context, com.renmefen.mobile.Brand.FILE_AUTHORITY, file)
                cameraUri.value = uri
                cameraLauncher.launch(uri)
            },
            photoPicker = galleryLauncher,
            setShowVideoSource = { videoSheetOpen.value = it },
            repo = repo,
            openMedia = { p -> openAuthenticatedMedia(context, authStore, scope, opening, repo, snackbar, Media.of(p)) },
            deleteMedia = { p -> deleteMedia(repo, scope, onPhotoRemoved, snackbar, onError, p) },
            openingMediaId = result.photos?.firstOrNull { opening.value != null && Media.of(it)?.url == opening.value }?.id,
            statusTint = tint, primary = primary,
        )
    }
}
