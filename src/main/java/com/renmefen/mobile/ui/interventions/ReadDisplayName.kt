/*
 * Hands the name lookup for a content URI to the shared displayName helper.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.ui.components.displayName
import android.content.Context
import android.net.Uri

internal fun readDisplayName(context: Context, uri: Uri): String? =
    displayName(context, uri)
