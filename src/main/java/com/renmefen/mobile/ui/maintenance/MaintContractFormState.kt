package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.documents.DocCustomerHit
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Each accessor only forwards to value, so reading it in a composable subscribes to that state and
 * assigning it recomposes like a direct write.
 */
private var MutableState<ServerFormSchema>.schemaOf: ServerFormSchema
    get() = value
    set(v) { value = v }

private var MutableState<DocCustomerHit>.customerOf: DocCustomerHit
    get() = value
    set(v) { value = v }

private var MutableState<String>.customerQueryOf: String
    get() = value
    set(v) { value = v }

private var MutableState<List<DocCustomerHit>>.hitsOf: List<DocCustomerHit>
    get() = value
    set(v) { value = v }

private var MutableState<MaintContractServedForm.Input>.inputOf: MaintContractServedForm.Input
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.frequencyTouchedOf: Boolean
    get() = value
    set(v) { value = v }

/**
 * Internal, unlike the ones above, so other files in the module can use busyOf and errorOf.
 */
internal var MutableState<Boolean>.busyOf: Boolean
    get() = value
    set(v) { value = v }

internal var MutableState<String>.errorOf: String
    get() = value
    set(v) { value = v }

/** Per-field form errors. */
internal var MutableState<FormFieldErrors>.fieldErrsOf: FormFieldErrors
    get() = value
    set(v) { value = v }

/** Schema label for [key], or [fallback]. */
internal fun label(sc: ServerFormSchema?, key: String, fallback: String): String =
    MaintContractServedForm.label(sc, key, fallback)

/** True when field [key] is editable per the schema. */
internal fun editable(sc: ServerFormSchema?, key: String): Boolean =
    MaintContractServedForm.editable(sc, key)

/** Clips input [s] for field [key] per the schema, given the [old] value. */
private fun clip(sc: ServerFormSchema, key: String, old: String, s: String): String =
    MaintContractServedForm.clip(sc, key, old, s)

/** One-line error under a field, or nothing. */
@Composable
internal fun Err(watched: Map<String, Any?>, fieldErrs: FormFieldErrors, key: String) {
    FieldErrorText(fieldErrs.message(key, watched))
}

/** Dismiss [onDismiss] unless a create is in flight. */
private fun dismissUnlessBusy(busy: MutableState<Boolean>, onDismiss: () -> Unit) {
    // Ignores the request while busy is true, so the dialog stays open during a create; onDismiss
    // is not replayed afterwards.
    if (!busy.busyOf) onDismiss()
}
