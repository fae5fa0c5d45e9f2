/*
 * Drives the assisted tender creation screen: a camera capture into a cache file, a free-text
 * refinement of the current analysis, then creation of the tender from that analysis. The
 * functions share the caller's Compose states. refine and create raise the busy flag and clear the
 * error before their network call, and lower the busy flag afterwards whatever the outcome. Their
 * failures go through aoAiError, so a server without the AI route gets its own message.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.renmefen.mobile.Brand
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Message d'une erreur d'analyse : route IA absente du serveur, sinon le texte du store. */
private fun aoAiError(store: AuthStore, e: Exception): String =
    if (e is ApiException && e.isRouteMissing) "La cr\u00e9ation assist\u00e9e n'est pas encore disponible sur votre serveur KRM."
    else store.errorText(e)

/** Photo : fichier cache partagé via FileProvider ; les octets sont lus une fois la prise faite. */
internal fun takePhoto(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraFile: MutableState<File?>,
    error: MutableState<String?>,
) {
    try {
        // The camera subfolder of the cache is created on demand. The temp file is stored in
        // cameraFile before launch so the result callback can read the captured bytes from it.
        val f = File.createTempFile("ao_", ".jpg", File(context.cacheDir, "camera").apply { mkdirs() })
        cameraFile.value = f
        // The camera app writes through a FileProvider content URI. Any failure in these steps,
        // file creation included, ends in the generic message.
        camera.launch(FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, f))
    } catch (e: Throwable) {
        error.value = "Appareil photo indisponible."
    }
}

/** Affine l'analyse courante avec la consigne saisie ; le nom vide est prérempli. */
internal fun refine(
    repository: AoAiRepository,
    scope: CoroutineScope,
    analysisState: MutableState<AoAnalysis?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    refineTextState: MutableState<String>,
    nameState: MutableState<String>,
    store: AuthStore,
) {
    // Without an analysis id there is nothing to refine, so no coroutine is launched.
    val id = analysisState.value?.analysisId ?: return
    scope.launch {
        busyState.value = true; errorState.value = null
        try {
            val r = repository.refine(id, refineTextState.value.trim())
            // If the reply omits its id, the previous one is kept, so later refinements and
            // creation still target the same analysis.
            analysisState.value = r.copy(analysisId = r.analysisId ?: id)
            if (nameState.value.isBlank()) nameState.value = fieldText(r.fieldMap["name"]) ?: ""
            // The instruction is cleared only on success, so after a failure it can be resent as
            // typed.
            refineTextState.value = ""
        } catch (e: Exception) {
            errorState.value = aoAiError(store, e)
        }
        busyState.value = false
    }
}

/** Crée l'appel d'offres depuis l'analyse (champs, obligations, points, lignes de devis) puis l'ouvre. */
internal fun create(
    repository: AoAiRepository,
    scope: CoroutineScope,
    analysisState: MutableState<AoAnalysis?>,
    nav: NavController,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    nameState: MutableState<String>,
    createDevisState: MutableState<Boolean>,
    store: AuthStore,
) {
    val a = analysisState.value ?: return
    scope.launch {
        busyState.value = true; errorState.value = null
        try {
            val f = a.fieldMap
            val created = repository.create(buildMap {
                put("analysis_id", a.analysisId)
                put("name", nameState.value.trim())
                // Fields in CREATE_KEYS are copied when present. Blank strings are dropped and
                // non-string values pass unchanged: a blank "budget" string is left out, but a
                // numeric budget is sent.
                for (k in CREATE_KEYS) f[k]?.takeIf { it !is String || it.isNotBlank() }?.let { put(k, it) }
                if (a.obligationList.isNotEmpty()) put("obligations", a.obligationList)
                if (a.lines.isNotEmpty()) put("devis_lines", a.lines)
                if (a.points.isNotEmpty()) put("attention_points", a.points)
                // A quote is requested only when the toggle is on and the analysis produced at
                // least one line.
                put("create_devis", createDevisState.value && a.lines.isNotEmpty())
            })
            // Popping first replaces the assistant screen with the new tender's detail, so Back
            // skips the assistant.
            nav.popBackStack()
            nav.navigate("appels_offres/${created.uuid}")
        } catch (e: Exception) {
            errorState.value = aoAiError(store, e)
        }
        busyState.value = false
    }
}
