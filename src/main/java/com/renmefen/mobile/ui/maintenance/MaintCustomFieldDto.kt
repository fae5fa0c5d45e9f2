package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Un champ personnalisé de contrat, rattaché à un groupe (`group_uuid` + libellé `group`).
 * Pour un champ fichier, seul `file_name` est exposé.
 *
 * [type] : text/number/textarea, checkbox (valeur 0/1), date, select, multiselect, file
 * (affichage seul, non modifiable).
 */
@JsonClass(generateAdapter = false)
data class MaintCustomFieldDto(
    val uuid: String,
    val name: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val value: String? = null,
    val options: List<String>? = null,
    val required: Boolean? = null,
    val editable: Boolean? = null,
    @Json(name = "group_uuid") val groupUuid: String? = null,
    val group: String? = null,
    @Json(name = "file_name") val fileName: String? = null,
)
