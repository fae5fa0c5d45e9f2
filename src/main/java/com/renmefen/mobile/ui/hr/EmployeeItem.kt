/*
 * Describes one employee row in a list, decoded by Moshi from snake_case JSON keys.
 */
package com.renmefen.mobile.ui.hr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only uuid is non-null and lacks a default, so each row must carry it.
 */
@JsonClass(generateAdapter = false)
data class EmployeeItem(
    val uuid: String,
    @Json(name = "employee_number") val employeeNumber: String? = null,
    val name: String? = null,
    val email: String? = null,
    val position: String? = null,
    val department: String? = null,
    val status: String? = null,
    @Json(name = "hire_date") val hireDate: String? = null,
    @Json(name = "employee_type") val employeeType: String? = null,
)
