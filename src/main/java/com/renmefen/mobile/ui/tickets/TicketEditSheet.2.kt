package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * These accessors only read or write .value. A read during composition subscribes the caller to
 * that state, and a write schedules recomposition, so every caller sees the latest value.
 */
private fun subject(state: MutableState<String>): String = state.value

private fun setSubject(state: MutableState<String>, s: String) { state.value = s }

private fun desc(state: MutableState<String>): String = state.value

private fun setDesc(state: MutableState<String>, s: String) { state.value = s }

private fun setPriority(state: MutableState<String>, s: String) { state.value = s }

private fun priority(state: MutableState<String>): String = state.value

private fun type(state: MutableState<String>): String = state.value

private fun setType(state: MutableState<String>, s: String) { state.value = s }

private fun channel(state: MutableState<String>): String = state.value

private fun setChannel(state: MutableState<String>, s: String) { state.value = s }

/**
 * The id states are nullable, so callers must handle null rather than assume a value.
 */
private fun departmentId(state: MutableState<Long?>): Long? = state.value

private fun setDepartmentId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun categoryId(state: MutableState<Long?>): Long? = state.value

private fun setCategoryId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun slaId(state: MutableState<Long?>): Long? = state.value

private fun setSlaId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun customerId(state: MutableState<Long?>): Long? = state.value

private fun setCustomerId(state: MutableState<Long?>, l: Long?) { state.value = l }

private fun customerLabel(state: MutableState<String>): String = state.value

private fun setCustomerLabel(state: MutableState<String>, s: String) { state.value = s }

private fun reqName(state: MutableState<String>): String = state.value

private fun setReqName(state: MutableState<String>, s: String) { state.value = s }

private fun reqEmail(state: MutableState<String>): String = state.value

private fun setReqEmail(state: MutableState<String>, s: String) { state.value = s }

private fun reqPhone(state: MutableState<String>): String = state.value

private fun setReqPhone(state: MutableState<String>, s: String) { state.value = s }

private fun tags(state: MutableState<String>): String = state.value

private fun setTags(state: MutableState<String>, s: String) { state.value = s }

private fun meta(state: MutableState<TicketMeta?>): TicketMeta? = state.value

private fun setMeta(state: MutableState<TicketMeta?>, meta: TicketMeta?) { state.value = meta }

private fun custQuery(state: MutableState<String>): String = state.value

private fun setCustQuery(state: MutableState<String>, s: String) { state.value = s }

private fun custHits(state: MutableState<List<TicketCustomerHit>>): List<TicketCustomerHit> = state.value

private fun setCustHits(state: MutableState<List<TicketCustomerHit>>, list: List<TicketCustomerHit>) { state.value = list }

private fun busy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }

private fun error(state: MutableState<String?>): String? = state.value

internal fun setError(state: MutableState<String?>, s: String?) { state.value = s }

internal fun serverErrors(state: MutableState<FormFieldErrors>): FormFieldErrors = state.value

internal fun setServerErrors(state: MutableState<FormFieldErrors>, errors: FormFieldErrors) { state.value = errors }

private fun schema(state: MutableState<ServerFormSchema?>): ServerFormSchema? = state.value

private fun setSchema(state: MutableState<ServerFormSchema?>, schema: ServerFormSchema?) { state.value = schema }

/** Label for [key] from the schema (with its required mark), or [fallback] when there is none. */
internal fun lbl(sc: ServerFormSchema?, key: String, fallback: String): String =
    sc?.labelWithMark(key, fallback) ?: fallback

/** A field is editable unless the schema says otherwise. */
internal fun editable(sc: ServerFormSchema?, key: String): Boolean =
    sc?.isEditable(key) ?: true

/** Lets the schema limit the new input [s]; without a schema the input is kept as is. */
internal fun clip(sc: ServerFormSchema?, key: String, old: String, s: String): String =
    sc?.clip(key, old, s) ?: s

/** Drops the description from the watched values while it still equals its initial value [desc0]. */
private fun watchedWithoutUnchangedDescription(
    watchedValues: Map<String, Any?>,
    desc0: String,
    descState: MutableState<String>
): Map<String, Any?> =
    watchedValues.filterNot { it.key == "description" && desc(descState) == desc0 }

/**
 * Reads the error state when called, so it reflects the most recent setServerErrors. The message
 * for [key] is resolved against [watchedValues].
 */
internal fun serverErr(
    watchedValues: Map<String, Any?>,
    serverErrorsState: MutableState<FormFieldErrors>,
    key: String
): String? = serverErrors(serverErrorsState).message(key, watchedValues)

/** Records a local error for [key] and shows the resulting banner. */
internal fun refuse(
    watchedValues: Map<String, Any?>,
    serverErrorsState: MutableState<FormFieldErrors>,
    errorState: MutableState<String?>,
    key: String,
    message: String
) {
    // Replaces the whole error set with this single local error, so any earlier server errors for
    // other fields are dropped. This must run before the banner read below, which reads from this
    // state.
    setServerErrors(serverErrorsState, FormFieldErrors.local(key, message, watchedValues))
    // The banner is built from the errors just stored, so it reflects only the local refusal for
    // TICKET_UPDATE.
    setError(errorState, serverErrors(serverErrorsState).banner(FormFieldKeys.TICKET_UPDATE))
}
