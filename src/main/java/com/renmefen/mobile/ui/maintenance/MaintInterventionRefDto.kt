/*
 * Holds an intervention's uuid and reference, both optional and null by default.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInterventionRefDto(val uuid: String? = null, val reference: String? = null)
