package com.renmefen.mobile.ui.components

import android.content.Context
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renmefen.mobile.ui.theme.krmPrimary

/**
 * Scanner de code-barres basé sur **Google Code Scanner** (ML Kit).
 *
 * Ne jamais faire planter l'écran : toute erreur est un message utilisateur.
 */
object KrmCodeScanner {

    /**
     * Every path reports through onOutcome, and the listeners may run after scan has returned.
     */
    fun scan(context: Context, onOutcome: (KrmScanOutcome) -> Unit) {
        val options = GmsBarcodeScannerOptions.Builder().enableAutoZoom().build()
        // `Throwable` : toute erreur de construction du client devient un
        // message, jamais d'écran qui plante.
        val client = try {
            GmsBarcodeScanning.getClient(context, options)
        } catch (e: Throwable) {
            // Any construction error, whatever its type, gets the same unavailable message.
            onOutcome(KrmScanOutcome.Failed(unavailableMessage))
            return
        }
        // Le scan doit toujours produire une issue
        // (Code / Cancelled / Failed), y compris si le scanner lève.
        try {
            val task = client.startScan()
            // rawValue is preferred over displayValue, and either one is trimmed first.
            task.addOnSuccessListener { barcode ->
                val raw = (barcode.rawValue ?: barcode.displayValue)
                    ?.trim()
                    .orEmpty()
                // If both values are null, or the trimmed value is empty, the result is Failed
                // rather than Code.
                onOutcome(
                    if (raw.isEmpty()) {
                        KrmScanOutcome.Failed("Code illisible : réessayez ou saisissez-le.")
                    } else {
                        KrmScanOutcome.Code(raw)
                    },
                )
            }
                .addOnCanceledListener { onOutcome(KrmScanOutcome.Cancelled) }
                .addOnFailureListener { e -> onOutcome(KrmScanOutcome.Failed(messageFor(e))) }
        } catch (e: Throwable) {
            // Covers a synchronous throw from startScan or from registering the listeners.
            onOutcome(KrmScanOutcome.Failed(messageFor(e)))
        }
    }

    private fun messageFor(e: Throwable): String = when {
        // Code 201 still yields Failed, just with a cancellation message instead of Cancelled.
        e is MlKitException && e.errorCode == 201 ->
            "Scan annulé."
        e is MlKitException && e.errorCode == 200 ->
            unavailableMessage
        e is MlKitException && e.errorCode == 202 ->
            "Caméra indisponible pour le scanner : saisissez le code à la main."
        e is MlKitException && e.errorCode == 203 ->
            unavailableMessage
        e is MlKitException && e.errorCode == 207 ->
            "Services Google Play trop anciens pour le scanner : saisissez le code à la main."
        else ->
            "Scan impossible (${e.message ?: "erreur inconnue"}) : saisissez le code à la main."
    }

    /**
     * Used when client construction fails and for codes 200 and 203.
     */
    private const val unavailableMessage =
        "Le scanner Google n'est pas disponible sur cet appareil : saisissez le code à la main."
}

/**
 * Bouton scanner (icône QR) à poser à côté d'un champ de recherche : lance
 * [KrmCodeScanner] et transmet le code lu ou l'erreur ; une annulation est ignorée.
 */
@Composable
fun KrmScanButton(
    onCode: (String) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = krmPrimary,
    contentDescription: String = "Scanner un code",
) {
    // Read here because LocalContext is only accessible during composition, not inside the onClick
    // lambda.
    val context = LocalContext.current
    IconButton(
        onClick = {
            KrmCodeScanner.scan(context) { outcome ->
                when (outcome) {
                    is KrmScanOutcome.Code -> onCode(outcome.value)
                    is KrmScanOutcome.Failed -> onError(outcome.message)
                    // Cancelling is silent: neither callback runs, so the caller keeps its current
                    // value.
                    KrmScanOutcome.Cancelled -> Unit
                }
            }
        },
        modifier = modifier,
    ) {
        // contentDescription is what screen readers announce for this icon-only button.
        Icon(Icons.Filled.QrCodeScanner, contentDescription, tint = tint)
    }
}
