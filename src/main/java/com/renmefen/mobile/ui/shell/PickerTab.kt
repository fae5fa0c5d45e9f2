/*
 * Holds one picker tab's id, label, type and module as an immutable value.
 */
package com.renmefen.mobile.ui.shell

internal data class PickerTab(val id: String, val label: String, val type: String, val module: String)
