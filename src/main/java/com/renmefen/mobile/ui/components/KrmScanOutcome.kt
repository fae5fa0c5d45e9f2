package com.renmefen.mobile.ui.components

/** Issue d'un scan [KrmCodeScanner] : code lu, annulation ou message d'erreur. */
sealed interface KrmScanOutcome {
    data class Code(val value: String) : KrmScanOutcome
    data object Cancelled : KrmScanOutcome
    data class Failed(val message: String) : KrmScanOutcome
}
