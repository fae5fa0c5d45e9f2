/*
 * Plain holder of camera, gallery and files callbacks plus a busy flag.
 */
package com.renmefen.mobile.ui.components

class FilePicker(
    val camera: () -> Unit,
    val gallery: () -> Unit,
    val files: () -> Unit,
    val busy: Boolean,
)
