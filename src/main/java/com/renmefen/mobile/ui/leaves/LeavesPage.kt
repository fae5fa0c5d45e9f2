/*
 * Holds one decoded page of leave data: items with list metadata, leave types, balances, rules and
 * permission flags.
 */
package com.renmefen.mobile.ui.leaves

import com.renmefen.mobile.data.ListMetaDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property defaults to null, so any key absent from the payload decodes as null.
 */
@JsonClass(generateAdapter = false)
data class LeavesPage(
    val items: List<LeaveItem>? = null,
    val meta: ListMetaDto? = null,
    @Json(name = "leave_types") val leaveTypes: List<LeaveTypeRef>? = null,
    val today: String? = null,
    val can: Map<String, Boolean>? = null,
    val balances: LeaveBalances? = null,
    val rules: LeaveRules? = null,
    @Json(name = "no_employee") val noEmployee: Boolean? = null,
)
