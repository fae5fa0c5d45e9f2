/*
 * Minimal user reference whose id and name are both optional.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerUserRef(val id: Long? = null, val name: String? = null)
