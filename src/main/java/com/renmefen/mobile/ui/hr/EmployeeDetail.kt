/*
 * Holds one employee's full record decoded by Moshi from snake_case JSON, with nested leave
 * balances, leave requests and skills; scalar fields default to null so omitted keys still decode.
 */
package com.renmefen.mobile.ui.hr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only skills and rules are non-null, so an omitted key gives an empty list there, while
 * leaveBalances and leaves stay null.
 */
@JsonClass(generateAdapter = false)
data class EmployeeDetail(
    val uuid: String? = null,
    @Json(name = "employee_number") val employeeNumber: String? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val position: String? = null,
    val department: String? = null,
    val manager: String? = null,
    val status: String? = null,
    @Json(name = "employment_status") val employmentStatus: String? = null,
    @Json(name = "hire_date") val hireDate: String? = null,
    val qualification: String? = null,
    @Json(name = "leave_balances") val leaveBalances: List<LeaveBalance>? = null,
    val leaves: List<LeaveRequest>? = null,
    @Json(name = "work_location") val workLocation: String? = null,
    @Json(name = "mobile_phone") val mobilePhone: String? = null,
    val skills: List<EmployeeSkill> = emptyList(),
    val rules: List<String> = emptyList(),
)

/** Compétence d'un salarié (type / intitulé). */
@JsonClass(generateAdapter = false)
data class EmployeeSkill(
    val type: String? = null,
    val name: String? = null,
)
