/*
 * Delegates to readPickedFile, and handlePickedUri calls it inside Dispatchers.IO.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import android.net.Uri

internal fun readPickedFileOnIo(context: Context, uri: Uri): PickedFile? =
    readPickedFile(context, uri)
