/*
 * Models the personal-information page payload that Moshi decodes: current address, family and
 * bank data, option lists, pending and past requests, a notice and the employee identity. No
 * adapter is generated for these classes because generateAdapter is false.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PersonalInfoPage(
    val current: PiCurrent? = null,
    val kinds: List<String>? = null,
    @Json(name = "marital_statuses") val maritalStatuses: List<PiMarital>? = null,
    @Json(name = "bank_attachment_required") val bankAttachmentRequired: Boolean? = null,
    @Json(name = "step_up") val stepUp: PiStepUp? = null,
    val pending: List<PiRequest>? = null,
    val requests: List<PiRequest>? = null,
    val notice: String? = null,
    val identity: PiIdentity = PiIdentity(),
)

/** Identité du salarié affichée en tête de page. */
@JsonClass(generateAdapter = false)
data class PiIdentity(
    @Json(name = "full_name") val fullName: String = "",
    val matricule: String? = null,
    val company: String? = null,
    @Json(name = "job_title") val jobTitle: String? = null,
    @Json(name = "employment_type") val employmentType: String? = null,
)
