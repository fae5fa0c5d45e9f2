package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Per-action capabilities the user has on this affaire.
 *
 * Each flag defaults to null when the key is absent from the JSON.
 * Multi-word fields are mapped from their snake_case keys via `@Json`.
 */
@JsonClass(generateAdapter = false)
data class AffaireCan(
    // CRUD
    val update: Boolean? = null,
    val delete: Boolean? = null,
    val archive: Boolean? = null,
    val create: Boolean? = null,
    // Commercial
    val invoice: Boolean? = null,
    // Workflows
    @Json(name = "materials_validate") val materialsValidate: Boolean? = null,
    @Json(name = "time_approve") val timeApprove: Boolean? = null,
    // Materials
    @Json(name = "materials_create") val materialsCreate: Boolean? = null,
    @Json(name = "materials_reject") val materialsReject: Boolean? = null,
    @Json(name = "materials_delete") val materialsDelete: Boolean? = null,
    // Receptions
    @Json(name = "receptions_create") val receptionsCreate: Boolean? = null,
    @Json(name = "receptions_sign") val receptionsSign: Boolean? = null,
    @Json(name = "receptions_delete") val receptionsDelete: Boolean? = null,
    // Reserves
    @Json(name = "reserves_create") val reservesCreate: Boolean? = null,
    @Json(name = "reserves_lift") val reservesLift: Boolean? = null,
    @Json(name = "reserves_delete") val reservesDelete: Boolean? = null,
    // Members
    @Json(name = "members_add") val membersAdd: Boolean? = null,
    @Json(name = "members_update") val membersUpdate: Boolean? = null,
    @Json(name = "members_remove") val membersRemove: Boolean? = null,
    // Events (agenda)
    @Json(name = "agenda_create") val agendaCreate: Boolean? = null,
    @Json(name = "agenda_update") val agendaUpdate: Boolean? = null,
    @Json(name = "agenda_delete") val agendaDelete: Boolean? = null,
    @Json(name = "agenda_attachments_add") val agendaAttachmentsAdd: Boolean? = null,
    @Json(name = "agenda_attachments_delete") val agendaAttachmentsDelete: Boolean? = null,
    // Obligations
    @Json(name = "obligations_create") val obligationsCreate: Boolean? = null,
    @Json(name = "obligations_delete") val obligationsDelete: Boolean? = null,
    // Documents
    @Json(name = "documents_create") val documentsCreate: Boolean? = null,
)
