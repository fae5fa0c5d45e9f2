/*
 * Reads then deletes a file, yielding null if anything throws.
 */
package com.renmefen.mobile.ui.affaires

import java.io.File

internal fun readCameraBytes(f: File): ByteArray? = try {
    val b = f.readBytes()
    f.delete()
    b
} catch (_: Throwable) {
    null
}
