/*
 * Wraps the intervention form's Compose MutableState holders in private read and write pairs for
 * date, status, description, location, element rows, selection, busy flag and error texts, so each
 * field is accessed through its own helper. The internal helpers defer to an optional
 * ServerFormSchema and fall back to permissive defaults when no schema is loaded. The busy flag is
 * shared with the dismiss handler, which reads it to decide whether closing is allowed.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.ServerFormSchema

// State readers and writers for the intervention form sheet, plus schema lookups for labels,
// status defaults, editability and clipping.

private fun readDate(state: MutableState<String>): String = state.value

private fun writeDate(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readSchema(state: MutableState<ServerFormSchema?>): ServerFormSchema? = state.value

private fun writeSchema(state: MutableState<ServerFormSchema?>, value: ServerFormSchema?) {
    state.value = value
}

/**
 * The schema's "status" default is used first, and the "default_status" setting only when that is
 * null. A null schema yields null, so callers need their own fallback.
 */
internal fun schemaStatus(s: ServerFormSchema?): String? = s?.default("status") ?: s?.settingString("default_status")

private fun readStatus(state: MutableState<String>): String = state.value

private fun writeStatus(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readStatusTouched(state: MutableState<Boolean>): Boolean = state.value

private fun writeStatusTouched(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readDescription(state: MutableState<String>): String = state.value

private fun writeDescription(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readLocation(state: MutableState<String>): String = state.value

private fun writeLocation(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readElements(state: MutableState<List<MaintElementRowDto>>): List<MaintElementRowDto> = state.value

private fun writeElements(state: MutableState<List<MaintElementRowDto>>, value: List<MaintElementRowDto>) {
    state.value = value
}

private fun readElementsError(state: MutableState<String>): String = state.value

private fun writeElementsError(state: MutableState<String>, s: String) {
    state.value = s
}

private fun readSelected(state: MutableState<Set<String>>): Set<String> = state.value

private fun writeSelected(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readError(state: MutableState<String>): String = state.value

private fun writeError(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * With no schema, or a null result from labelWithMark, the plain fallback text is shown.
 * formValues is passed to the schema unchanged.
 */
internal fun label(sc: ServerFormSchema?, formValues: Map<String, Any?>, key: String, fallback: String): String =
    sc?.labelWithMark(key, fallback, formValues) ?: fallback

/**
 * A missing schema makes every key editable.
 */
internal fun isEditable(sc: ServerFormSchema?, key: String): Boolean =
    sc?.isEditable(key) ?: true

/**
 * Without a schema the new text s is returned unclipped, and old is ignored.
 */
internal fun clip(sc: ServerFormSchema?, key: String, old: String, s: String): String =
    sc?.clip(key, old, s) ?: s

// Dismiss request handler: the sheet can only be dismissed while no request is running.
private fun onDismissRequest(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // Busy is read at the moment of the request, so a dismiss that arrives mid-request is dropped,
    // not queued.
    if (!readBusy(busy)) onDismiss()
}
