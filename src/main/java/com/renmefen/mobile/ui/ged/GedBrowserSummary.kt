/*
 * Renders a one-line summary of a bulk delete from file count nf and folder count nd.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.renmefen.mobile.ui.theme.KrmTheme

// Résumé "avant confirmation" des destructions effectivement possibles (corbeille = récupérable).
@Composable
internal fun GedBrowserSummary(nf: Int, nd: Int) {
    // Zero counts drop out: nf=2, nd=0 yields just the file phrase plus a period.
    val parts = listOfNotNull(
        nf.takeIf { it > 0 }?.let { "$it fichier(s) iront à la corbeille (récupérables)" },
        nd.takeIf { it > 0 }?.let { "$it dossier(s) seront supprimés (un dossier non vide est refusé)" },
    )
    Text(parts.joinToString(" · ") + ".", style = KrmTheme.bodyFont)
}
