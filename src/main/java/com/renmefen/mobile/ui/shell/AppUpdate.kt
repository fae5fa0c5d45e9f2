package com.renmefen.mobile.ui.shell

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.renmefen.mobile.Brand
import com.renmefen.mobile.BuildConfig
import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI

// Mise à jour hors Play Store : l'app lit elle-même un manifeste latest.json, propose de télécharger l'APK
// annoncé puis ouvre l'installateur système. La personne garde la main (télécharger → accepter l'installation).
//
// Sécurité : l'APK n'est accepté que s'il est servi par le même hôte que le manifeste (resolveSameHostApkUrl),
// y compris après redirection, et son SHA-256 est comparé à celui annoncé dans le manifeste.
private val MANIFEST_URL = BuildConfig.MANIFEST_URL

/** Récupère le manifeste et renvoie l'entrée Android s'il existe. Lève sur toute erreur réseau. */
private suspend fun fetchAppUpdateManifest(): AppUpdateEntry? = withContext(Dispatchers.IO) {
    // no-cache asks for a fresh copy, so a newly published manifest is seen on the next check.
    val req = Request.Builder().url(MANIFEST_URL).header("Cache-Control", "no-cache").get().build()
    ApiClient.http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("manifeste de mise à jour indisponible (HTTP ${resp.code})")
        val body = resp.body ?: throw IOException("manifeste vide")
        // A null result means there is no Android entry, and check treats it as no update
        // available.
        ApiClient.moshi.adapter(AppUpdateManifest::class.java).fromJson(body.string())?.android
    }
}

/**
 * Télécharge l'APK dans le cache (sous-dossier updates/, partagé ensuite via le FileProvider), puis
 * VÉRIFIE son SHA-256 contre celui publié dans le manifeste avant toute installation :
 * n'installe jamais un binaire dont l'empreinte ne correspond pas. L'URL initiale comme l'URL finale
 * doivent rester sur l'hôte du manifeste.
 */
private suspend fun downloadApk(context: Context, entry: AppUpdateEntry): File = withContext(Dispatchers.IO) {
    val url = resolveSameHostApkUrl(MANIFEST_URL, entry.url)
        ?: throw IOException("adresse du fichier refusée (hors ${URI(MANIFEST_URL).host})")

    // Empreinte lue AVANT le réseau pour échouer tôt. ABSENTE ou FORMAT INVALIDE = rejetée.
    val expected = parseExpectedSha256(entry.sha256)
    // Any other result, including a missing hash, aborts here before any network call. The smart
    // cast also makes expected.hex available for the comparison below.
    if (expected !is ExpectedDigest.Sha256) throw IOException("empreinte annoncée absente ou illisible")

    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    // Clears any file left by an earlier attempt, so a failed download cannot leave a stale APK
    // that later passes the hash check.
    val out = File(dir, "app-update.apk").also { it.delete() }          // réutilise le même nom
    val req = Request.Builder().url(url).get().build()
    ApiClient.http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        // L'URL finale (après redirection éventuelle) est recontrôlée contre l'hôte du manifeste.
        val finalUrl = resp.request.url.toString()
        // OkHttp follows redirects, so resp.request holds the last hop. The host is checked again
        // before any byte is written, so an off-host file never reaches the cache.
        if (resolveSameHostApkUrl(MANIFEST_URL, finalUrl) == null)
            throw IOException("redirection vers un autre hôte refusée")
        val body = resp.body ?: throw IOException("Réponse vide")
        // Streams the body to disk instead of holding the whole APK in memory.
        FileOutputStream(out).use { output -> body.byteStream().use { input -> input.copyTo(output) } }
    }

    // On n'installe que si l'empreinte du fichier téléchargé correspond à celle annoncée ; sinon le fichier
    // est supprimé et l'erreur remonte à downloadAndInstall (qui l'affiche).
    if (sha256Hex(out) != expected.hex) {
        // Removes the rejected file so the shared name in updates/ never points to an unverified
        // binary.
        out.delete()
        throw IOException("empreinte du fichier différente de celle annoncée — installation annulée")
    }
    out
}

/** Lance l'installateur système sur l'APK téléchargé. Requiert la permission d'installation déjà accordée
 *  (l'appelant le vérifie). L'utilisateur confirme l'installation. */
private fun installApk(context: Context, file: File) {
    // The file lies under cacheDir/updates. The provider for Brand.FILE_AUTHORITY has to expose
    // that folder, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, Brand.FILE_AUTHORITY, file)
    Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // Nouvelle tâche + lecture de l'URI accordée à l'installateur.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.also(context::startActivity)
}

/**
 * Section « Mises à jour » : affiche la version installée, vérifie le manifeste, puis propose le
 * téléchargement et l'installation — après avoir obtenu la permission d'installation si besoin
 * (écran système dédié).
 */
@Composable
fun AppUpdateSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    var available by remember { mutableStateOf<AppUpdateEntry?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var needsInstallPermission by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Ligne statut
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Filled.SystemUpdate, null, Modifier.size(20.dp), tint = krmPrimary)
            Column(Modifier.weight(1f)) {
                Text("Mises à jour", style = KrmTheme.bodyFont, color = KrmTheme.Gray.g900)
                val statut = when {
                    // available is a delegated state var, so Kotlin cannot smart-cast it and the
                    // !! is needed even after the null test.
                    available != null -> "Version ${available!!.versionName ?: "?"} disponible"
                    checked -> "À jour (${BuildConfig.VERSION_NAME})"
                    else -> "Version installée : ${BuildConfig.VERSION_NAME}"
                }
                Text(statut, style = KrmTheme.captionFont,
                    color = if (available != null) krmPrimary else KrmTheme.Gray.g500)
            }
            if (checking) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = krmPrimary)
        }

        // Blank or missing notes show no line at all.
        available?.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g600)
        }

        error?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.danger) }

        when {
            // Permission d'installation manquante → un bouton ouvre l'écran système dédié.
            needsInstallPermission -> {
                Text(
                    "Autorisez « Installer des applications inconnues » pour ${Brand.NAME} dans les réglages Android, puis relancez l'installation.",
                    style = KrmTheme.captionFont, color = KrmTheme.warning,
                )
                // Reset before leaving, so coming back from settings shows the download button
                // again rather than the warning.
                KrmSecondaryButton("Ouvrir les réglages", onClick = {
                    needsInstallPermission = false
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                })
            }
            // Mise à jour annoncée et prête à télécharger (versionCode du manifeste supérieur à celui installé).
            available != null -> KrmSecondaryButton(
                if (downloading) "Téléchargement…" else "Télécharger et installer",
                enabled = !downloading,
                onClick = { downloadAndInstall(ctx, scope, { needsInstallPermission = it }, { downloading = it }, { error = it }, available!!) },
            )
            // Sinon : vérifier.
            else -> KrmSecondaryButton(
                if (checking) "Vérification…" else "Vérifier les mises à jour",
                enabled = !checking,
                onClick = { check(scope, checking, { checking = it }, { error = it }, { available = it }, { checked = it }) },
            )
        }
    }
}

private fun check(
    scope: CoroutineScope,
    checking: Boolean,
    setChecking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setAvailable: (AppUpdateEntry?) -> Unit,
    setChecked: (Boolean) -> Unit,
) {
    // The button is already disabled while checking, but this value comes from the last
    // composition and also blocks a quick double tap.
    if (checking) return
    scope.launch {
        setChecking(true)
        setError(null)
        try {
            val entry = fetchAppUpdateManifest()
            // BuildConfig.VERSION_CODE : versionCode de la version installée.
            setAvailable(entry?.takeIf { (it.versionCode ?: 0) > BuildConfig.VERSION_CODE && !it.url.isNullOrBlank() })
            // Set only on success. After an error the status keeps showing the installed version,
            // not "up to date".
            setChecked(true)
        } catch (e: Exception) {
            setError("Vérification impossible : ${e.message ?: "erreur réseau"}")
        }
        // Reached after success and after a caught error, so the spinner always stops.
        setChecking(false)
    }
}

private fun downloadAndInstall(
    ctx: Context,
    scope: CoroutineScope,
    setNeedsPermission: (Boolean) -> Unit,
    setDownloading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    entry: AppUpdateEntry,
) {
    // check never sets an entry with a blank URL, so this only covers direct calls.
    if (entry.url.isNullOrBlank()) return
    // Checked before launching anything. The flag switches the UI to the settings button, and the
    // person has to press download again after granting.
    if (!ctx.packageManager.canRequestPackageInstalls()) {
        setNeedsPermission(true); return
    }
    scope.launch {
        setDownloading(true); setError(null)
        try {
            // Download and hashing run on Dispatchers.IO. installApk then runs back on the scope's
            // main thread, where startActivity is called.
            val apk = downloadApk(ctx, entry)
            installApk(ctx, apk)
        } catch (e: Exception) {
            setError("Téléchargement impossible : ${e.message ?: "erreur réseau"}")
        }
        setDownloading(false)
    }
}
