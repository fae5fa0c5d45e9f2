/*
 * Returns the URI's name from displayName, which pickDocument uses as the attachment name.
 */
package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.ui.components.displayName
import android.content.Context
import android.net.Uri

fun readDocumentName(context: Context, uri: Uri): String? = displayName(context, uri)
