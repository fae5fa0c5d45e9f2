/*
 * Optional uuid and number of the document attached to an amendment.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AmendmentDoc(val uuid: String? = null, val number: String? = null)
