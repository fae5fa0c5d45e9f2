/*
 * Chooses the main action to offer for an intervention from its status and signature flag. Each
 * action carries its button label and Material icon.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Action principale proposée selon le statut (et signature). Codes domaine serveur :
 * `scheduled`/`draft` → démarrer ; `in_progress` → faire signer ; signé → terminer.
 */
enum class InterventionNextStep(val label: String, val icon: ImageVector) {
    START("Démarrer l'intervention", Icons.Filled.PlayArrow),
    SIGN("Faire signer le client", Icons.Filled.Draw),
    COMPLETE("Terminer l'intervention", Icons.Filled.Flag);

    companion object {
        /**
         * A null signature flag counts as unsigned. A completed but unsigned intervention still
         * asks for a signature. Any other status, including null, gets no action.
         */
        fun of(status: String?, isSigned: Boolean?): InterventionNextStep? = when (status) {
            "scheduled", "draft" -> START
            "in_progress" -> if (isSigned == true) COMPLETE else SIGN
            "completed" -> if (isSigned == true) null else SIGN
            else -> null
        }
    }
}
