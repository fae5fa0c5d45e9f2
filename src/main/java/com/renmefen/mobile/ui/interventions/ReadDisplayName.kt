package com.renmefen.mobile.ui.interventions

import android.content.Context
import android.net.Uri

/**
 * Null means no name was found. pickDocument then substitutes "fichier_" plus the current millis.
 */
internal fun readDisplayName(context: Context, uri: Uri): String? =
    displayNameOfIntervention(context, uri)
