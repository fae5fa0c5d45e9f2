/*
 * Holds top-level helpers for a new-ticket sheet whose state lives in Compose MutableState cells
 * that the caller owns and passes in. Each state cell has a read/write pair that only gets or sets
 * its value, and the internal functions build on those pairs. Picking and clearing a requester
 * contact keeps the linked contact id and the copied name, email and phone in step. The label,
 * editability and reset helpers ask the ServerFormSchema when one is present and fall back to the
 * given default, true, or the new value when it is null. The server-error lookup reads the current
 * FormFieldErrors cell on every call.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.shell.JulesCreatePrefill

/**
 * Every read/write pair from here on gets or sets the passed cell's value directly, with no
 * validation, copying or other side effect, so a write shows up in any composition that reads the
 * same cell.
 */
private fun readSubject(subjectDelegate: MutableState<String>) = subjectDelegate.value

private fun writeSubject(subjectDelegate: MutableState<String>, value: String) { subjectDelegate.value = value }

private fun readDescription(descriptionDelegate: MutableState<String>) = descriptionDelegate.value

private fun writeDescription(descriptionDelegate: MutableState<String>, value: String) { descriptionDelegate.value = value }

private fun readSchema(schemaDelegate: MutableState<ServerFormSchema?>) = schemaDelegate.value

private fun writeSchema(schemaDelegate: MutableState<ServerFormSchema?>, value: ServerFormSchema?) { schemaDelegate.value = value }

private fun readPriority(priorityDelegate: MutableState<String?>) = priorityDelegate.value

private fun writePriority(priorityDelegate: MutableState<String?>, value: String?) { priorityDelegate.value = value }

private fun readType(typeDelegate: MutableState<String?>) = typeDelegate.value

private fun writeType(typeDelegate: MutableState<String?>, value: String?) { typeDelegate.value = value }

private fun readPriorityTouched(priorityTouchedDelegate: MutableState<Boolean>) = priorityTouchedDelegate.value

private fun writePriorityTouched(priorityTouchedDelegate: MutableState<Boolean>, value: Boolean) { priorityTouchedDelegate.value = value }

private fun readTypeTouched(typeTouchedDelegate: MutableState<Boolean>) = typeTouchedDelegate.value

private fun writeTypeTouched(typeTouchedDelegate: MutableState<Boolean>, value: Boolean) { typeTouchedDelegate.value = value }

private fun readSaving(savingDelegate: MutableState<Boolean>) = savingDelegate.value

private fun writeSaving(savingDelegate: MutableState<Boolean>, value: Boolean) { savingDelegate.value = value }

private fun readForbidden(forbiddenDelegate: MutableState<Boolean>) = forbiddenDelegate.value

private fun writeForbidden(forbiddenDelegate: MutableState<Boolean>, value: Boolean) { forbiddenDelegate.value = value }

private fun readError(errorDelegate: MutableState<String?>) = errorDelegate.value

private fun writeError(errorDelegate: MutableState<String?>, value: String?) { errorDelegate.value = value }

/**
 * Read fresh on each ticketNewSheetServerErr call, so replacing the FormFieldErrors value makes
 * the next lookup use the new errors.
 */
private fun readServerErrors(serverErrorsDelegate: MutableState<FormFieldErrors>) = serverErrorsDelegate.value

private fun writeServerErrors(serverErrorsDelegate: MutableState<FormFieldErrors>, value: FormFieldErrors) { serverErrorsDelegate.value = value }

private fun readMeta(metaDelegate: MutableState<TicketMeta?>) = metaDelegate.value

private fun writeMeta(metaDelegate: MutableState<TicketMeta?>, value: TicketMeta?) { metaDelegate.value = value }

/**
 * The department, category, SLA and customer ids below are nullable Long cells, and null is stored
 * as a value like any other.
 */
private fun readDepartmentId(departmentIdDelegate: MutableState<Long?>) = departmentIdDelegate.value

private fun writeDepartmentId(departmentIdDelegate: MutableState<Long?>, value: Long?) { departmentIdDelegate.value = value }

private fun readCategoryId(categoryIdDelegate: MutableState<Long?>) = categoryIdDelegate.value

private fun writeCategoryId(categoryIdDelegate: MutableState<Long?>, value: Long?) { categoryIdDelegate.value = value }

private fun readSlaId(slaIdDelegate: MutableState<Long?>) = slaIdDelegate.value

private fun writeSlaId(slaIdDelegate: MutableState<Long?>, value: Long?) { slaIdDelegate.value = value }

private fun readCustomerId(customerIdDelegate: MutableState<Long?>) = customerIdDelegate.value

private fun writeCustomerId(customerIdDelegate: MutableState<Long?>, value: Long?) { customerIdDelegate.value = value }

private fun readCustomerLabel(customerLabelDelegate: MutableState<String?>) = customerLabelDelegate.value

private fun writeCustomerLabel(customerLabelDelegate: MutableState<String?>, value: String?) { customerLabelDelegate.value = value }

private fun readCustQuery(custQueryDelegate: MutableState<String>) = custQueryDelegate.value

private fun writeCustQuery(custQueryDelegate: MutableState<String>, value: String) { custQueryDelegate.value = value }

private fun readCustHits(custHitsDelegate: MutableState<List<TicketCustomerHit>>) = custHitsDelegate.value

private fun writeCustHits(custHitsDelegate: MutableState<List<TicketCustomerHit>>, value: List<TicketCustomerHit>) { custHitsDelegate.value = value }

private fun readContacts(contactsDelegate: MutableState<List<TicketCustomerContact>>) = contactsDelegate.value

private fun writeContacts(contactsDelegate: MutableState<List<TicketCustomerContact>>, value: List<TicketCustomerContact>) { contactsDelegate.value = value }

private fun readContactsLoading(contactsLoadingDelegate: MutableState<Boolean>) = contactsLoadingDelegate.value

private fun writeContactsLoading(contactsLoadingDelegate: MutableState<Boolean>, value: Boolean) { contactsLoadingDelegate.value = value }

/**
 * Null here means no requester contact is linked, and ticketNewSheetClearContact and
 * ticketNewSheetPickContact both branch on that.
 */
private fun readContactId(contactIdDelegate: MutableState<Long?>) = contactIdDelegate.value

private fun writeContactId(contactIdDelegate: MutableState<Long?>, value: Long?) { contactIdDelegate.value = value }

/**
 * The three requester text cells are non-null Strings, so contact values that are missing are
 * written as empty strings rather than null.
 */
private fun readReqName(reqNameDelegate: MutableState<String>) = reqNameDelegate.value

private fun writeReqName(reqNameDelegate: MutableState<String>, value: String) { reqNameDelegate.value = value }

private fun readReqEmail(reqEmailDelegate: MutableState<String>) = reqEmailDelegate.value

private fun writeReqEmail(reqEmailDelegate: MutableState<String>, value: String) { reqEmailDelegate.value = value }

private fun readReqPhone(reqPhoneDelegate: MutableState<String>) = reqPhoneDelegate.value

private fun writeReqPhone(reqPhoneDelegate: MutableState<String>, value: String) { reqPhoneDelegate.value = value }

/** Clears the picked requester link and, if one was picked, blanks the copied name/email/phone. */
internal fun ticketNewSheetClearContact(
    contactIdDelegate: MutableState<Long?>,
    reqNameDelegate: MutableState<String>,
    reqEmailDelegate: MutableState<String>,
    reqPhoneDelegate: MutableState<String>,
) {
    // The id is checked before it is nulled on the next step, so the fields are blanked only when
    // a contact was linked. For example, with no contact picked and the name typed by hand as
    // "Ann", clearing leaves "Ann" in place.
    if (readContactId(contactIdDelegate) != null) {
        // All three fields are blanked even if the user edited them after picking, because the
        // sheet does not track whether they still match the contact.
        writeReqName(reqNameDelegate, ""); writeReqEmail(reqEmailDelegate, ""); writeReqPhone(reqPhoneDelegate, "")
    }
    // Runs on both branches, so after this call no contact is linked, and calling it again changes
    // nothing.
    writeContactId(contactIdDelegate, null)
}

/** Toggles a requester contact — picking copies its name/email/phone into the editable fields; picking it again clears it. */
internal fun ticketNewSheetPickContact(
    contactIdDelegate: MutableState<Long?>,
    reqNameDelegate: MutableState<String>,
    reqEmailDelegate: MutableState<String>,
    reqPhoneDelegate: MutableState<String>,
    c: TicketCustomerContact,
) {
    // Compares the stored id with the tapped contact's id. With contact 7 linked, tapping 7 again
    // unlinks it and blanks the fields, while tapping 9 goes to the else branch.
    if (readContactId(contactIdDelegate) == c.id) {
        // Clearing is delegated so that the blank-only-if-linked rule stays in one place for both
        // the toggle and direct clears.
        ticketNewSheetClearContact(contactIdDelegate, reqNameDelegate, reqEmailDelegate, reqPhoneDelegate)
    } else {
        // When switching straight from one contact to another, the fields are overwritten rather
        // than blanked first. A null name from the contact becomes "".
        writeContactId(contactIdDelegate, c.id); writeReqName(reqNameDelegate, c.name ?: "")
        // Email and phone follow the same rule, so a contact with no phone leaves the phone field
        // empty even if the user had typed one before picking.
        writeReqEmail(reqEmailDelegate, c.email ?: ""); writeReqPhone(reqPhoneDelegate, c.phone ?: "")
    }
}

/**
 * The note, active prefill and banner cells below follow the same plain get/set pattern, and null
 * is stored as-is for each of them.
 */
private fun readJulesCustomerNote(julesCustomerNoteDelegate: MutableState<String?>) = julesCustomerNoteDelegate.value

private fun writeJulesCustomerNote(julesCustomerNoteDelegate: MutableState<String?>, value: String?) { julesCustomerNoteDelegate.value = value }

private fun readJulesActive(julesActiveDelegate: MutableState<JulesCreatePrefill?>) = julesActiveDelegate.value

private fun writeJulesActive(julesActiveDelegate: MutableState<JulesCreatePrefill?>, value: JulesCreatePrefill?) { julesActiveDelegate.value = value }

private fun readJulesBanner(julesBannerDelegate: MutableState<String?>) = julesBannerDelegate.value

private fun writeJulesBanner(julesBannerDelegate: MutableState<String?>, value: String?) { julesBannerDelegate.value = value }

/** Server-driven label: the schema label with its mark for [ticketValues], or [fallback]. */
internal fun ticketNewSheetLbl(sc: ServerFormSchema?, ticketValues: Map<String, Any?>, key: String, fallback: String): String =
    sc?.labelWithMark(key, fallback, ticketValues) ?: fallback

/** A field is editable unless the server schema says otherwise. */
internal fun ticketNewSheetEditable(sc: ServerFormSchema?, key: String): Boolean =
    if (sc != null) sc.isEditable(key) else true

/** Dependent "reset on change" for the ticket new/edit sheet's flat values map; keeps [new] without a schema. */
internal fun ticketNewSheetClip(sc: ServerFormSchema?, key: String, old: String, new: String): String =
    sc?.clip(key, old, new) ?: new

/** Server-side error message for [key] in the new-ticket sheet. */
internal fun ticketNewSheetServerErr(watchedValues: Map<String, Any?>, serverErrorsDelegate: MutableState<FormFieldErrors>, key: String): String? =
    readServerErrors(serverErrorsDelegate).message(key, watchedValues)
