/*
 * Blocs de la carte de résultat (ResultCard) : conformité binaire et l'ouverture d'un média authentifié dans une
 * autre app.
 */
package com.renmefen.mobile.ui.maintenance

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.ged.openWithIntent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Valeur mesurée pour la saisie : « 12.50 » → « 12.5 », « 7.0 » → « 7 » (point décimal, relu par toDoubleOrNull). */
internal fun fmtDecimal(raw: String): String =
    raw.toDoubleOrNull()?.let { v -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString() } ?: raw

/** Média à ouvrir : son adresse sur le serveur, son type et le nom de sa copie locale. */
internal class Media(val url: String, val mimeType: String?, val cacheName: String) {
    companion object {
        /** Photo, vidéo ou document du résultat (URL de consultation, à défaut de téléchargement). */
        fun of(photo: InspectionPhotoDto): Media? = (photo.inlineUrl ?: photo.downloadUrl)?.let { url ->
            Media(url, photo.mimeType, "view_${photo.mediaUuid ?: photo.id}.${mediaExt(photo.mimeType ?: "")}")
        }
    }
}

/**
 * Télécharge [media] (session de [authStore]) dans le cache puis l'ouvre dans une autre app. [opening]
 * garde l'URL en cours : un second média n'est pas ouvert tant que le premier ne l'est pas.
 */
internal fun openAuthenticatedMedia(
    context: Context,
    authStore: AuthStore,
    scope: CoroutineScope,
    opening: MutableState<String?>,
    repo: MaintenanceRepository?,
    snackbar: SnackbarHostState,
    media: Media?,
) {
    if (repo == null || media == null || opening.value != null || authStore.session == null) return
    opening.value = media.url
    scope.launch {
        try {
            val dest = File(File(context.cacheDir, "inspections").apply { mkdirs() }, media.cacheName)
            if (!dest.exists() || dest.length() == 0L) repo.downloadMediaTo(media.url, dest)
            if (!context.openWithIntent(dest, media.mimeType)) snackbar.showSnackbar("Aucune application ne peut lire ce média.")
        } catch (e: Exception) {
            snackbar.showSnackbar(authStore.errorText(e))
        }
        opening.value = null
    }
}

/** Point à cocher : conforme ou non conforme, enregistré au choix. */
@Composable
internal fun BinaryConformityBlock(afterStatus: String?, onAfterChange: (String) -> Unit, readOnly: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        STATUS_OPTIONS.take(2).forEach { (s, label) ->
            FieldChoiceChip(label, afterStatus == s, Modifier.weight(1f)) { if (!readOnly && afterStatus != s) onAfterChange(s) }
        }
    }
}
