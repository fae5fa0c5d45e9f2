package com.renmefen.mobile.ui.interventions

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchema
import com.renmefen.mobile.ui.shell.JulesCreatePrefill

// This file is part of the InterventionCreateSheet top-level functions. It shows small
// readers and writers for the sheet's delegated state, plus helpers that pick a label,
// decide whether a field is editable, and clip a value against the server form schema.

private fun readCustomerId(customerIdDelegate: MutableState<Long?>): Long? {
    // These readers take the MutableState itself rather than a delegated property. Reading value
    // during composition registers the read, so a later write through the matching writer
    // recomposes the caller.
    val customerId = customerIdDelegate.value
    return customerId
}

private fun writeCustomerId(customerIdDelegate: MutableState<Long?>, l: Long?) {
    val customerId1 = customerIdDelegate
    // The local names the same MutableState object, not a copy, so every reader of this holder
    // sees the new value. Null is stored as-is, with no check.
    customerId1.value = l
}

private fun writeCustomerUuid(customerUuidDelegate: MutableState<String?>, s: String?) {
    val customerUuid1 = customerUuidDelegate
    customerUuid1.value = s
}

private fun readCustomerUuid(customerUuidDelegate: MutableState<String?>): String? {
    val customerUuid1 = customerUuidDelegate.value
    return customerUuid1
}

private fun readCustomerLabel(customerLabelDelegate: MutableState<String?>): String? {
    val customerLabel1 = customerLabelDelegate.value
    return customerLabel1
}

private fun writeCustomerLabel(customerLabelDelegate: MutableState<String?>, s: String?) {
    val customerLabel1 = customerLabelDelegate
    customerLabel1.value = s
}

/**
 * The base values sit in their own holders, apart from customerId, categoryId and assignedTo, so
 * writing one side leaves the other unchanged unless the caller passes the same holder twice.
 */
private fun readBaseCustomerId(baseCustomerIdDelegate: MutableState<Long?>): Long? {
    val baseCustomerId1 = baseCustomerIdDelegate.value
    return baseCustomerId1
}

private fun writeBaseCustomerId(baseCustomerIdDelegate: MutableState<Long?>, l: Long?) {
    val baseCustomerId1 = baseCustomerIdDelegate
    baseCustomerId1.value = l
}

private fun readBaseCategoryId(baseCategoryIdDelegate: MutableState<Long?>): Long? {
    val baseCategoryId1 = baseCategoryIdDelegate.value
    return baseCategoryId1
}

private fun writeBaseCategoryId(baseCategoryIdDelegate: MutableState<Long?>, l: Long?) {
    val baseCategoryId1 = baseCategoryIdDelegate
    baseCategoryId1.value = l
}

private fun readBaseAssignedTo(baseAssignedToDelegate: MutableState<Long?>): Long? {
    val baseAssignedTo1 = baseAssignedToDelegate.value
    return baseAssignedTo1
}

private fun writeBaseAssignedTo(baseAssignedToDelegate: MutableState<Long?>, l: Long?) {
    val baseAssignedTo1 = baseAssignedToDelegate
    baseAssignedTo1.value = l
}

private fun readAssignedTo(assignedToDelegate: MutableState<Long?>): Long? {
    val assignedTo1 = assignedToDelegate.value
    return assignedTo1
}

private fun writeAssignedTo(assignedToDelegate: MutableState<Long?>, l: Long?) {
    val assignedTo1 = assignedToDelegate
    assignedTo1.value = l
}

private fun readShowTechPicker(showTechPickerDelegate: MutableState<Boolean>): Boolean {
    val showTechPicker1 = showTechPickerDelegate.value
    return showTechPicker1
}

private fun writeShowTechPicker(showTechPickerDelegate: MutableState<Boolean>, z: Boolean) {
    val showTechPicker1 = showTechPickerDelegate
    showTechPicker1.value = z
}

private fun readServerErrors(serverErrorsDelegate: MutableState<FormFieldErrors?>): FormFieldErrors? {
    val serverErrors1 = serverErrorsDelegate.value
    return serverErrors1
}

private fun writeServerErrors(serverErrorsDelegate: MutableState<FormFieldErrors?>, errors: FormFieldErrors?) {
    val serverErrors1 = serverErrorsDelegate
    serverErrors1.value = errors
}

private fun readCustQuery(custQueryDelegate: MutableState<String?>): String? {
    val custQuery1 = custQueryDelegate.value
    return custQuery1
}

private fun writeCustQuery(custQueryDelegate: MutableState<String?>, s: String?) {
    val custQuery1 = custQueryDelegate
    custQuery1.value = s
}

private fun readCustHits(custHitsDelegate: MutableState<List<InterventionCustomerHit>>): List<InterventionCustomerHit> {
    val custHits1 = custHitsDelegate.value
    return custHits1
}

/**
 * The holder only sees assignments to value, so changing the hits means passing a new list here
 * rather than altering the old one in place.
 */
private fun writeCustHits(custHitsDelegate: MutableState<List<InterventionCustomerHit>>, list: List<InterventionCustomerHit>) {
    val custHits1 = custHitsDelegate
    custHits1.value = list
}

private fun readCategories(categoriesDelegate: MutableState<List<InterventionCategoryDto>>): List<InterventionCategoryDto> {
    val categories1 = categoriesDelegate.value
    return categories1
}

/**
 * The list is stored whole, as with the customer hits; it is not filtered or sorted here.
 */
private fun writeCategories(categoriesDelegate: MutableState<List<InterventionCategoryDto>>, list: List<InterventionCategoryDto>) {
    val categories1 = categoriesDelegate
    categories1.value = list
}

private fun readCategoryId(categoryIdDelegate: MutableState<Long?>): Long? {
    val categoryId1 = categoryIdDelegate.value
    return categoryId1
}

private fun writeCategoryId(categoryIdDelegate: MutableState<Long?>, l: Long?) {
    val categoryId1 = categoryIdDelegate
    categoryId1.value = l
}

private fun readShowCategoryPicker(showCategoryPickerDelegate: MutableState<Boolean>): Boolean {
    val showCategoryPicker1 = showCategoryPickerDelegate.value
    return showCategoryPicker1
}

private fun writeShowCategoryPicker(showCategoryPickerDelegate: MutableState<Boolean>, z: Boolean) {
    val showCategoryPicker1 = showCategoryPickerDelegate
    showCategoryPicker1.value = z
}

private fun readDate(dateDelegate: MutableState<String?>): String? {
    val date1 = dateDelegate.value
    return date1
}

private fun writeDate(dateDelegate: MutableState<String?>, s: String?) {
    val date1 = dateDelegate
    date1.value = s
}

private fun readPickingDate(pickingDateDelegate: MutableState<Boolean>): Boolean {
    val pickingDate1 = pickingDateDelegate.value
    return pickingDate1
}

private fun writePickingDate(pickingDateDelegate: MutableState<Boolean>, z: Boolean) {
    val pickingDate1 = pickingDateDelegate
    pickingDate1.value = z
}

/**
 * Times and the date are kept as raw strings; no parsing or format check happens here, and an
 * empty string is stored like any other.
 */
private fun readStartTime(startTimeDelegate: MutableState<String?>): String? {
    val startTime1 = startTimeDelegate.value
    return startTime1
}

private fun writeStartTime(startTimeDelegate: MutableState<String?>, s: String?) {
    val startTime1 = startTimeDelegate
    startTime1.value = s
}

private fun readEndTime(endTimeDelegate: MutableState<String?>): String? {
    val endTime1 = endTimeDelegate.value
    return endTime1
}

private fun writeEndTime(endTimeDelegate: MutableState<String?>, s: String?) {
    val endTime1 = endTimeDelegate
    endTime1.value = s
}

private fun readLocation(locationDelegate: MutableState<String?>): String? {
    val location1 = locationDelegate.value
    return location1
}

private fun writeLocation(locationDelegate: MutableState<String?>, s: String?) {
    val location1 = locationDelegate
    location1.value = s
}

private fun readDescription(descriptionDelegate: MutableState<String?>): String? {
    val description1 = descriptionDelegate.value
    return description1
}

private fun writeDescription(descriptionDelegate: MutableState<String?>, s: String?) {
    val description1 = descriptionDelegate
    description1.value = s
}

private fun readSchema(schemaDelegate: MutableState<ServerFormSchema?>): ServerFormSchema? {
    val schema = schemaDelegate.value
    return schema
}

private fun writeSchema(schemaDelegate: MutableState<ServerFormSchema?>, schema: ServerFormSchema?) {
    val schema1 = schemaDelegate
    schema1.value = schema
}

private fun readStatus(statusDelegate: MutableState<String?>): String? {
    val status = statusDelegate.value
    return status
}

private fun writeStatus(statusDelegate: MutableState<String?>, s: String?) {
    val status = statusDelegate
    status.value = s
}

private fun readStatusTouched(statusTouchedDelegate: MutableState<Boolean>): Boolean {
    val statusTouched = statusTouchedDelegate.value
    return statusTouched
}

private fun writeStatusTouched(statusTouchedDelegate: MutableState<Boolean>, z: Boolean) {
    val statusTouched = statusTouchedDelegate
    statusTouched.value = z
}

private fun readEditingIndex(editingIndexDelegate: MutableState<Int?>): Int? {
    val editingIndex = editingIndexDelegate.value
    return editingIndex
}

/**
 * The index is stored unchecked; nothing here compares it with any list, so the caller must keep
 * it in range of whatever it indexes.
 */
private fun writeEditingIndex(editingIndexDelegate: MutableState<Int?>, integer: Int?) {
    val editingIndex = editingIndexDelegate
    editingIndex.value = integer
}

private fun readShowItemSheet(showItemSheetDelegate: MutableState<Boolean>): Boolean {
    val showItemSheet = showItemSheetDelegate.value
    return showItemSheet
}

private fun writeShowItemSheet(showItemSheetDelegate: MutableState<Boolean>, z: Boolean) {
    val showItemSheet = showItemSheetDelegate
    showItemSheet.value = z
}

private fun readSaving(savingDelegate: MutableState<Boolean>): Boolean {
    val saving = savingDelegate.value
    return saving
}

private fun writeSaving(savingDelegate: MutableState<Boolean>, z: Boolean) {
    val saving = savingDelegate
    saving.value = z
}

private fun readError(errorDelegate: MutableState<String?>): String? {
    val error = errorDelegate.value
    return error
}

private fun writeError(errorDelegate: MutableState<String?>, s: String?) {
    val error = errorDelegate
    error.value = s
}

/**
 * With no schema the plain fallback is returned, without whatever labelWithMark would add.
 * formValues reach only the schema call, and a null from labelWithMark also falls back.
 */
private fun label(sc: ServerFormSchema?, formValues: Map<String, Any?>, key: String, fallback: String) = sc?.labelWithMark(key, fallback, formValues) ?: fallback

/**
 * While sc is null every key counts as editable, so the form stays usable without a schema. The
 * elvis also maps a null answer from isEditable to true.
 */
private fun isEditable(sc: ServerFormSchema?, key: String) = sc?.isEditable(key) ?: true

/**
 * With no schema the value passes through unchanged. The elvis covers the whole call, so a null
 * returned by the schema's clip also yields s: this helper never turns a non-null input into null.
 * old reaches only the schema's clip and is ignored when sc is null.
 */
private fun clip(sc: ServerFormSchema?, key: String, old: String, s: String) = sc?.clip(key, old, s) ?: s

private fun readJulesCustomerNote(julesCustomerNoteDelegate: MutableState<String?>): String? {
    val JULESCustomerNote = julesCustomerNoteDelegate.value
    return JULESCustomerNote
}

private fun writeJulesCustomerNote(julesCustomerNoteDelegate: MutableState<String?>, s: String?) {
    val JULESCustomerNote = julesCustomerNoteDelegate
    JULESCustomerNote.value = s
}

private fun readJulesActive(julesActiveDelegate: MutableState<JulesCreatePrefill?>): JulesCreatePrefill? {
    val JULESActive = julesActiveDelegate.value
    return JULESActive
}

/**
 * The prefill object is stored whole and null is stored as-is; nothing here copies or merges its
 * fields into the other holders.
 */
private fun writeJulesActive(julesActiveDelegate: MutableState<JulesCreatePrefill?>, prefill: JulesCreatePrefill?) {
    val JULESActive = julesActiveDelegate
    JULESActive.value = prefill
}

private fun readJulesBanner(julesBannerDelegate: MutableState<String?>): String? {
    val JULESBanner = julesBannerDelegate.value
    return JULESBanner
}

private fun writeJulesBanner(julesBannerDelegate: MutableState<String?>, s: String?) {
    val JULESBanner = julesBannerDelegate
    JULESBanner.value = s
}
