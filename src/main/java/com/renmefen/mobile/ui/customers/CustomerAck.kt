/*
 * Reply naming a customer by id or uuid; either may be missing.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerAck(val id: Long? = null, val uuid: String? = null)
