package com.renmefen.mobile.ui.components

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
