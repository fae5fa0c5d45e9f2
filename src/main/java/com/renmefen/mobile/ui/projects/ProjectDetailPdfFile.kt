/*
 * Saves PDF bytes as a cache file named after the project uuid.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import java.io.File

fun projectDetailPdfFile(context: Context, uuid: String, bytes: ByteArray): File {
  val dir = File(context.cacheDir, "documents"); val file = File(dir, "projet-$uuid.pdf")
  // The folder is created before writing, and writeBytes replaces any file already there.
  file.parentFile?.mkdirs(); file.writeBytes(bytes); return file
}
