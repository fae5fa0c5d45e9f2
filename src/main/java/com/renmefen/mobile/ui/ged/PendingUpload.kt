/*
 * Holds a file's name, raw bytes and MIME type awaiting upload.
 */
package com.renmefen.mobile.ui.ged

data class PendingUpload(val name: String, val bytes: ByteArray, val mime: String)
