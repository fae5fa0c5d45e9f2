/*
 * Moshi model of a customer reference whose uuid and name are both optional.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoCustomerRef(val uuid: String? = null, val name: String? = null)
