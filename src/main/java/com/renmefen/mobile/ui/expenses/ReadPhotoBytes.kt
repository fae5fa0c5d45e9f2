package com.renmefen.mobile.ui.expenses

import java.io.File

/**
 * Read the temp file the camera just wrote back into memory, then `delete()` it.
 */
internal suspend fun readPhotoBytes(file: File): ByteArray =
    file.readBytes().also { file.delete() }
